// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): a chest-like screen (container rows, then the player's main and hotbar).
package net.minecraft;

public class class_1707 extends class_1703 {
	private final class_1263 inventory;
	private final int rows;

	public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
		super(syncId);
		this.inventory = inventory;
		this.rows = rows;
		inventory.method_5435(playerInventory.field_7546);
		for (int i = 0; i < rows * 9; i++) {
			method_7621(new class_1735(inventory, i, 0, 0));
		}
		for (int i = 9; i < 36; i++) {
			method_7621(new class_1735(playerInventory, i, 0, 0));
		}
		for (int i = 0; i < 9; i++) {
			method_7621(new class_1735(playerInventory, i, 0, 0));
		}
	}

	public boolean method_7597(class_1657 player) {
		return inventory.method_5443(player);
	}

	@Override
	public void method_7595(class_1657 player) {
		super.method_7595(player);
		inventory.method_5432(player);
	}
}
