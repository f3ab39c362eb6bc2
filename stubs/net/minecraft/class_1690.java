// Stand-in for Minecraft's BoatEntity (class_1690): a rideable boat; hits add wobble and enough of it breaks the boat into its item.
package net.minecraft;

public class class_1690 extends class_1297 {
	private int damageWobbleTicks;
	private float damageWobbleStrength;
	private String boatType = "oak";

	public class_1690(class_1299<? extends class_1690> type, class_1937 world) {
		super(type, world);
	}

	public class_1690(class_1937 world, double x, double y, double z) {
		this(class_1299.field_6121, world);
		method_5814(x, y, z);
		method_22862();
	}

	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (method_5679(source)) {
			return false;
		}
		if (method_37908().method_8608() || method_31481()) {
			return true;
		}
		damageWobbleTicks = 10;
		damageWobbleStrength += amount * 10.0F;
		field_6007 = true;
		boolean creative = source.method_5529() instanceof class_1657 player && player.method_31549().creativeMode;
		if (creative || damageWobbleStrength > 40.0F) {
			if (!creative) {
				// Vanilla drops the item matching the boat's type, and only when the doEntityDrops
				// game rule is on, but this stub always drops an oak boat.
				method_5706(class_1802.OAK_BOAT);
			}
			method_31472();
		}
		return true;
	}

	// interact: the player gets in (at most two riders)
	@Override
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		if (method_5685().size() >= 2 || player.method_5854() == this) {
			return class_1269.field_5811;
		}
		if (method_37908().method_8608()) {
			return class_1269.field_5812;
		}
		return player.method_5804(this) ? class_1269.field_21466 : class_1269.field_5811;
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

	@Override
	protected void method_5652(class_2487 nbt) {
		nbt.method_10582("Type", boatType);
	}

	@Override
	protected void method_5749(class_2487 nbt) {
		if (nbt.method_10573("Type", 8)) {
			boatType = nbt.method_10558("Type");
		}
	}
}
