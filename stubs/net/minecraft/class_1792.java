// Stand-in for Minecraft's Item (class_1792): an item kind with its stack size; finishing use (eat/drink) is overridable.
package net.minecraft;

public class class_1792 implements class_1935 {
	private final int maxCount;
	private final boolean food;

	public class_1792(class_1793 settings) {
		this.maxCount = settings.maxCount;
		this.food = settings.food;
	}

	public class_1792 method_8389() {
		return this;
	}

	public final int method_7882() {
		return maxCount;
	}

	// finishUsing: food is eaten (one fewer unless creative); other items are unchanged
	public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
		if (food && !(user instanceof class_1657 player && player.method_7337())) {
			// Vanilla also feeds the player, applies food effects and plays a sound.
			stack.method_7934(1);
		}
		return stack;
	}

	@Override
	public String toString() {
		return class_7923.field_41178.method_10221(this).method_12832();
	}

	// Settings
	public static class class_1793 {
		private int maxCount = 64;
		private boolean food;

		public class_1793 method_7889(int maxCount) {
			this.maxCount = maxCount;
			return this;
		}

		// stand-in for food(FoodComponent): the item is eaten when used
		public class_1793 food() {
			this.food = true;
			return this;
		}
	}
}
