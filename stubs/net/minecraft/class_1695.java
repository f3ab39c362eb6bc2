// Stand-in for Minecraft's MinecartEntity (class_1695): the rideable minecart.
package net.minecraft;

public class class_1695 extends class_1688 {
	public class_1695(class_1299<?> type, class_1937 world) {
		super(type, world);
	}

	@Override
	protected class_1792 method_7557() {
		return class_1802.MINECART;
	}

	// interact: the player gets in when the cart is empty
	@Override
	public class_1269 method_5688(class_1657 player, class_1268 hand) {
		if (method_5782() || method_37908().method_8608()) {
			return method_5782() ? class_1269.field_5811 : class_1269.field_5812;
		}
		return player.method_5804(this) ? class_1269.field_21466 : class_1269.field_5811;
	}
}
