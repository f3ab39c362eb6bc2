// Stand-in for Minecraft's AbstractMinecartEntity (class_1688): a minecart; it overrides damage, which the mod's damage mixin targets.
package net.minecraft;

public abstract class class_1688 extends class_1297 {
	protected class_1688(class_1299<?> type, class_1937 world) {
		super(type, world);
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		// Unlike vanilla, no wobble, breaking or drop here.
		return super.method_5643(source, amount);
	}
}
