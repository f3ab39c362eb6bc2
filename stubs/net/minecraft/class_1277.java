// Stand-in for Minecraft's SimpleInventory (class_1277): an inventory backed by a fixed list of stacks.
package net.minecraft;

public class class_1277 implements class_1263 {
	private final class_2371<class_1799> stacks;

	public class_1277(int size) {
		this.stacks = class_2371.method_10213(size, class_1799.field_8037);
	}

	public int method_5439() {
		return stacks.size();
	}

	public boolean method_5442() {
		return stacks.stream().allMatch(class_1799::method_7960);
	}

	public class_1799 method_5438(int slot) {
		return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037;
	}

	public class_1799 method_5434(int slot, int amount) {
		class_1799 result = method_5438(slot).method_7960() || amount <= 0 ? class_1799.field_8037 : stacks.get(slot).method_7971(amount);
		if (!result.method_7960()) {
			method_5431();
		}
		return result;
	}

	public class_1799 method_5441(int slot) {
		class_1799 stack = method_5438(slot);
		if (stack.method_7960()) {
			return class_1799.field_8037;
		}
		stacks.set(slot, class_1799.field_8037);
		return stack;
	}

	public void method_5447(int slot, class_1799 stack) {
		// Unlike vanilla, a stack above the per-stack maximum is not cut down to that maximum
		// before it is stored.
		stacks.set(slot, stack);
		method_5431();
	}

	/**
	 * Vanilla notifies its listeners here; this body does nothing.
	 */
	public void method_5431() {
	}

	public boolean method_5443(class_1657 player) {
		return true;
	}

	public void method_5448() {
		for (int i = 0; i < stacks.size(); i++) {
			stacks.set(i, class_1799.field_8037);
		}
		method_5431();
	}
}
