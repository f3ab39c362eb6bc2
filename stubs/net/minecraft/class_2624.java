// Stand-in for Minecraft's LockableContainerBlockEntity (class_2624): a block entity that is an inventory.
package net.minecraft;

import java.util.List;

/**
 * No lock or custom name is kept, read or saved in this stub, unlike Minecraft's
 * LockableContainerBlockEntity.
 */
public abstract class class_2624 extends class_2586 implements class_1263 {
	protected class_2624(class_2591<?> type, class_2338 pos, class_2680 state) {
		super(type, pos, state);
	}

	public boolean method_5443(class_1657 player) {
		return this.field_11863 != null && this.field_11863.method_8321(this.field_11867) == this
				&& player.method_5649(this.field_11867.method_10263() + 0.5, this.field_11867.method_10264() + 0.5, this.field_11867.method_10260() + 0.5) <= 64.0;
	}

	// Inventories.writeNbt / readNbt: the non-empty slots as an "Items" list with a "Slot" byte
	protected static void writeItems(class_2487 nbt, List<class_1799> stacks) {
		class_2499 list = new class_2499();
		for (int i = 0; i < stacks.size(); i++) {
			class_1799 stack = stacks.get(i);
			if (!stack.method_7960()) {
				class_2487 item = new class_2487();
				item.method_10567("Slot", (byte) i);
				stack.method_7953(item);
				list.add(item);
			}
		}
		nbt.method_10566("Items", list);
	}

	protected static void readItems(class_2487 nbt, List<class_1799> stacks) {
		class_2499 list = nbt.method_10554("Items", 10);
		for (int i = 0; i < list.size(); i++) {
			class_2487 item = list.method_10602(i);
			int slot = item.method_10571("Slot") & 255;
			if (slot < stacks.size()) {
				stacks.set(slot, class_1799.method_7915(item));
			}
		}
	}

	protected static class_1799 splitStack(List<class_1799> stacks, int slot, int amount) {
		if (slot < 0 || slot >= stacks.size() || stacks.get(slot).method_7960() || amount <= 0) {
			return class_1799.field_8037;
		}
		return stacks.get(slot).method_7971(amount);
	}
}
