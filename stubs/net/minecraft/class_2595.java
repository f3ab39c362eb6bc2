// Stand-in for Minecraft's ChestBlockEntity (class_2595): a 27-slot chest.
package net.minecraft;

public class class_2595 extends class_2621 {
	private class_2371<class_1799> inventory = class_2371.method_10213(27, class_1799.field_8037);

	public class_2595(class_2338 pos, class_2680 state) {
		super(class_2591.field_11914, pos, state);
	}

	public int method_5439() {
		return 27;
	}

	@Override
	protected class_2371<class_1799> method_11282() {
		return this.inventory;
	}
}
