// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (0-8 hotbar), 4 armor, 1 offhand, the selected slot.
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
	public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
	public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
	public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
	private final List<class_2371<class_1799>> combined = List.of(field_7547, field_7548, field_7544);
	public int field_7545;
	public final class_1657 field_7546;

	public class_1661(class_1657 player) {
		this.field_7546 = player;
	}

	public class_1799 method_7391() {
		return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
	}

	public int method_5439() {
		return field_7547.size() + field_7548.size() + field_7544.size();
	}

	public boolean method_5442() {
		return combined.stream().allMatch(list -> list.stream().allMatch(class_1799::method_7960));
	}

	// The list holding a combined slot index and the index inside it, or null when out of range.
	private class_2371<class_1799> listFor(int slot) {
		for (class_2371<class_1799> list : combined) {
			if (slot < list.size()) {
				return slot >= 0 ? list : null;
			}
			slot -= list.size();
		}
		return null;
	}

	private int indexIn(int slot) {
		for (class_2371<class_1799> list : combined) {
			if (slot < list.size()) {
				return slot;
			}
			slot -= list.size();
		}
		return -1;
	}

	public class_1799 method_5438(int slot) {
		class_2371<class_1799> list = listFor(slot);
		return list == null ? class_1799.field_8037 : list.get(indexIn(slot));
	}

	public class_1799 method_5434(int slot, int amount) {
		class_2371<class_1799> list = listFor(slot);
		if (list == null || list.get(indexIn(slot)).method_7960() || amount <= 0) {
			return class_1799.field_8037;
		}
		class_1799 split = list.get(indexIn(slot)).method_7971(amount);
		method_5431();
		return split;
	}

	public class_1799 method_5441(int slot) {
		class_2371<class_1799> list = listFor(slot);
		if (list == null) {
			return class_1799.field_8037;
		}
		class_1799 stack = list.get(indexIn(slot));
		list.set(indexIn(slot), class_1799.field_8037);
		return stack;
	}

	public void method_5447(int slot, class_1799 stack) {
		class_2371<class_1799> list = listFor(slot);
		if (list != null) {
			list.set(indexIn(slot), stack);
		}
	}

	/**
	 * Vanilla counts each change here for its change counter, but this stub keeps no count.
	 */
	public void method_5431() {
	}

	public boolean method_5443(class_1657 player) {
		return !field_7546.method_31481() && player.method_5858(field_7546) <= 64.0;
	}

	public void method_5448() {
		for (class_2371<class_1799> list : combined) {
			for (int i = 0; i < list.size(); i++) {
				list.set(i, class_1799.field_8037);
			}
		}
	}

	// getEmptySlot: first empty main slot, -1 if full
	public int method_7376() {
		for (int i = 0; i < field_7547.size(); i++) {
			if (field_7547.get(i).method_7960()) {
				return i;
			}
		}
		return -1;
	}

	// insertStack: fills matching stacks first, then empty main slots; shrinks the given stack by what fit
	public boolean method_7394(class_1799 stack) {
		if (stack.method_7960()) {
			return false;
		}
		int before = stack.method_7947();
		// Vanilla first tops up the selected hotbar stack and then the offhand before it scans the
		// main slots in order, but this stub scans only main slots 0-35.
		for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
			class_1799 slot = field_7547.get(i);
			if (!slot.method_7960() && class_1799.method_31577(slot, stack)) {
				int moved = Math.min(stack.method_7947(), Math.min(slot.method_7914(), method_5444()) - slot.method_7947());
				if (moved > 0) {
					slot.method_7933(moved);
					stack.method_7934(moved);
				}
			}
		}
		while (!stack.method_7960()) {
			int empty = method_7376();
			if (empty < 0) {
				break;
			}
			int moved = Math.min(stack.method_7947(), stack.method_7914());
			field_7547.set(empty, stack.method_46651(moved));
			stack.method_7934(moved);
		}
		if (stack.method_7947() != before) {
			method_5431();
		}
		return stack.method_7947() < before;
	}

	// writeNbt: main slots 0-35, armor 100-103, offhand 150, as "Slot" bytes
	public class_2499 method_7384(class_2499 nbtList) {
		writeSlots(nbtList, field_7547, 0);
		writeSlots(nbtList, field_7548, 100);
		writeSlots(nbtList, field_7544, 150);
		return nbtList;
	}

	private static void writeSlots(class_2499 nbtList, class_2371<class_1799> list, int offset) {
		for (int i = 0; i < list.size(); i++) {
			if (!list.get(i).method_7960()) {
				class_2487 nbt = new class_2487();
				nbt.method_10567("Slot", (byte) (i + offset));
				list.get(i).method_7953(nbt);
				nbtList.add(nbt);
			}
		}
	}

	public void method_7397(class_2499 nbtList) {
		method_5448();
		for (int i = 0; i < nbtList.size(); i++) {
			class_2487 nbt = nbtList.method_10602(i);
			int slot = nbt.method_10571("Slot") & 255;
			class_1799 stack = class_1799.method_7915(nbt);
			if (stack.method_7960()) {
				continue;
			}
			if (slot < field_7547.size()) {
				field_7547.set(slot, stack);
			} else if (slot >= 100 && slot < 100 + field_7548.size()) {
				field_7548.set(slot - 100, stack);
			} else if (slot >= 150 && slot < 150 + field_7544.size()) {
				field_7544.set(slot - 150, stack);
			}
		}
	}
}
