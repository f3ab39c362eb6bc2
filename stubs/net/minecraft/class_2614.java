// Stand-in for Minecraft's HopperBlockEntity (class_2614): a 5-slot hopper (mixin target: setStack/removeStack).
package net.minecraft;

public class class_2614 extends class_2621 {
	private class_2371<class_1799> inventory = class_2371.method_10213(5, class_1799.field_8037);

	public class_2614(class_2338 pos, class_2680 state) {
		super(class_2591.field_11888, pos, state);
	}

	public int method_5439() {
		return this.inventory.size();
	}

	@Override
	public class_1799 method_5434(int slot, int amount) {
		return splitStack(this.method_11282(), slot, amount);
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		// The stack's count is not capped in this stub; Minecraft's hopper trims it to the
		// inventory's maximum per stack.
		this.method_11282().set(slot, stack);
	}

	@Override
	protected class_2371<class_1799> method_11282() {
		return this.inventory;
	}
}
