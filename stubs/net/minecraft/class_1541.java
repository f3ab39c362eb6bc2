// Stand-in for Minecraft's TntEntity (class_1541): primed TNT that falls and explodes when its fuse reaches 0.
package net.minecraft;

public class class_1541 extends class_1297 {
	private int fuse = 80;

	public class_1541(class_1299<? extends class_1541> type, class_1937 world) {
		super(type, world);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (!method_5740()) {
			method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
		}
		moveWithCollisions(method_18798());
		class_243 v = method_18798().method_1021(0.98);
		if (method_24828()) {
			v = new class_243(v.field_1352 * 0.7, v.field_1351 * -0.5, v.field_1350 * 0.7);
		}
		method_18799(v);
		int left = fuse - 1;
		fuse = left;
		if (left <= 0) {
			method_31472();
			if (method_37908() instanceof class_3218 world) {
				world.createExplosion(this, method_23317(), method_23318() + method_17682() / 16.0, method_23321(), 4.0F, true);
			}
		}
	}

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10575("Fuse", (short) fuse);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		fuse = nbt.method_10568("Fuse");
	}
}
