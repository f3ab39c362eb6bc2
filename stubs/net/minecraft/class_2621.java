// Stand-in for Minecraft's LootableContainerBlockEntity (class_2621): a container whose slots live in a list.
package net.minecraft;

/**
 * This stub has no loot table; Minecraft's class also rolls a stored loot table into the slots
 * before they are read or changed.
 */
public abstract class class_2621 extends class_2624 {
	protected class_2621(class_2591<?> type, class_2338 pos, class_2680 state) {
		super(type, pos, state);
	}

	protected abstract class_2371<class_1799> method_11282();

	public boolean method_5442() {
		for (class_1799 stack : this.method_11282()) {
			if (!stack.method_7960()) {
				return false;
			}
		}
		return true;
	}

	public class_1799 method_5438(int slot) {
		return this.method_11282().get(slot);
	}

	public class_1799 method_5434(int slot, int amount) {
		class_1799 result = splitStack(this.method_11282(), slot, amount);
		if (!result.method_7960()) {
			this.method_5431();
		}
		return result;
	}

	public class_1799 method_5441(int slot) {
		class_1799 stack = this.method_11282().get(slot);
		this.method_11282().set(slot, class_1799.field_8037);
		return stack;
	}

	public void method_5447(int slot, class_1799 stack) {
		this.method_11282().set(slot, stack);
		this.method_5431();
	}

	public void method_5448() {
		for (int i = 0; i < this.method_11282().size(); i++) {
			this.method_11282().set(i, class_1799.field_8037);
		}
	}

	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		this.method_5448();
		readItems(nbt, this.method_11282());
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		writeItems(nbt, this.method_11282());
	}
}
