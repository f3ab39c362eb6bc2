// Stand-in for Minecraft's AbstractDecorationEntity (class_1530): something hung on a block (painting, item frame); it overrides damage, which the mod's damage mixin targets.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
	protected class_1530(class_1299<? extends class_1530> type, class_1937 world) {
		super(type, world);
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		// Vanilla breaks the decoration here; this only calls super.
		return super.method_5643(source, amount);
	}
}
