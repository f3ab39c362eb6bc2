// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): a chest-like screen (container rows, then the player's main and hotbar).
package net.minecraft;

public class class_1707 extends class_1703 {
	public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
		super(syncId);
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
}
