// Stand-in for Minecraft's AbstractMinecartEntity (class_1688): a minecart; hits add wobble and enough of it breaks the cart into its item.
package net.minecraft;

public abstract class class_1688 extends class_1297 {
	private int damageWobbleTicks;
	private float damageWobbleStrength;

	protected class_1688(class_1299<?> type, class_1937 world) {
		super(type, world);
	}

	// the item the cart drops when broken
	protected abstract class_1792 method_7557();

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_37908().method_8608() || method_31481()) {
			return true;
		}
		if (method_5679(source)) {
			return false;
		}
		damageWobbleTicks = 10;
		field_6007 = true;
		damageWobbleStrength += amount * 10.0F;
		boolean creative = source.method_5529() instanceof class_1657 player && player.method_31549().creativeMode;
		if (creative || damageWobbleStrength > 40.0F) {
			for (class_1297 passenger : method_5685()) {
				passenger.method_5848();
			}
			if (creative) {
				method_31472();
			} else {
				method_7516(source);
			}
		}
		return true;
	}

	// dropItems: the cart is killed and leaves its item
	public void method_7516(class_1282 source) {
		method_5768();
		method_5706(method_7557());
	}

	@Override
	public void method_5773() {
		if (damageWobbleTicks > 0) {
			damageWobbleTicks--;
		}
		if (damageWobbleStrength > 0.0F) {
			damageWobbleStrength = Math.max(0.0F, damageWobbleStrength - 1.0F);
		}
		super.method_5773();
	}
}
