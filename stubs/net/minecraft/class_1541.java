// Stand-in for Minecraft's TntEntity (class_1541): primed TNT; the mod only asks whether an entity is one.
package net.minecraft;

/**
 * Unlike vanilla TNT, this has no fuse and no explosion.
 */
public class class_1541 extends class_1297 {
	public class_1541(class_1299<? extends class_1541> type, class_1937 world) {
		super(type, world);
	}
}
