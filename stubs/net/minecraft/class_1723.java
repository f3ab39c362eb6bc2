// Stand-in for Minecraft's PlayerScreenHandler (class_1723): the survival inventory screen (craft result 0, grid 1-4, armor 5-8, main 9-35, hotbar 36-44, offhand 45).
package net.minecraft;

public class class_1723 extends class_1703 {
	public final boolean field_7815;
	private final class_1277 craftingSlots = new class_1277(5);

	public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
		super(0);
		this.field_7815 = onServer;
		for (int i = 0; i < 5; i++) {
			method_7621(new class_1735(craftingSlots, i, 0, 0));
		}
		for (int i = 0; i < 4; i++) {
			method_7621(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
		}
		for (int i = 9; i < 36; i++) {
			method_7621(new class_1735(inventory, i, 0, 0));
		}
		for (int i = 0; i < 9; i++) {
			method_7621(new class_1735(inventory, i, 0, 0));
		}
		method_7621(new class_1735(inventory, 40, 77, 62));
	}

	public boolean method_7597(class_1657 player) {
		return true;
	}

	// quickMove: main <-> hotbar; anything else goes to the first empty main or hotbar slot
	@Override
	public class_1799 method_7601(class_1657 player, int slotIndex) {
		class_1735 from = field_7761.get(slotIndex);
		if (!from.method_7681()) {
			return class_1799.field_8037;
		}
		int start = slotIndex >= 9 && slotIndex < 36 ? 36 : 9;
		int end = slotIndex >= 36 && slotIndex < 45 ? 36 : 45;
		for (int i = start; i < end; i++) {
			class_1735 to = field_7761.get(i);
			if (!to.method_7681()) {
				class_1799 stack = from.method_7677();
				from.method_7673(class_1799.field_8037);
				to.method_7673(stack);
				return stack.method_7972();
			}
		}
		return class_1799.field_8037;
	}

	@Override
	public void method_7595(class_1657 player) {
		super.method_7595(player);
		for (int i = 0; i < craftingSlots.method_5439(); i++) {
			class_1799 stack = craftingSlots.method_5441(i);
			if (!stack.method_7960()) {
				player.method_31548().method_7394(stack);
				if (!stack.method_7960()) {
					player.method_7328(stack, false);
				}
			}
		}
	}
}
