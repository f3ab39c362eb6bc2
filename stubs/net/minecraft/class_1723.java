// Stand-in for Minecraft's PlayerScreenHandler (class_1723): the survival inventory screen (craft result 0, grid 1-4, armor 5-8, main 9-35, hotbar 36-44, offhand 45).
package net.minecraft;

public class class_1723 extends class_1703 {
	public final boolean field_7815;
	private final class_1277 craftingSlots = new class_1277(5);

	public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
		super(0);
		this.field_7815 = onServer;
		for (int i = 0; i < 5; i++) {
			// Vanilla's result slot crafts; these plain slots do not.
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
}
