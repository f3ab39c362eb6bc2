// Stand-in for Minecraft's ScreenHandler (class_1703): the slots of an open container screen and the clicks on them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
	public final class_2371<class_1735> field_7761 = class_2371.method_10211();
	public final int field_7763;
	private class_1799 cursorStack = class_1799.field_8037;
	// What the client was last told each slot holds (updated by syncState).
	public final List<class_1799> trackedStacks = new ArrayList<>();
	private int revision;

	protected class_1703(int syncId) {
		this.field_7763 = syncId;
	}

	protected class_1735 method_7621(class_1735 slot) {
		slot.field_7874 = field_7761.size();
		field_7761.add(slot);
		return slot;
	}

	public abstract boolean method_7597(class_1657 player);

	// syncState: sends every slot and the cursor to the client; here the sent copies are kept in trackedStacks
	public void method_34252() {
		trackedStacks.clear();
		for (class_1735 slot : field_7761) {
			trackedStacks.add(slot.method_7677().method_7972());
		}
		revision++;
	}

	public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
		if (slotIndex == -999) {
			if (actionType == class_1713.field_7790 && !cursorStack.method_7960()) {
				player.method_7328(cursorStack, false);
				cursorStack = class_1799.field_8037;
			}
			return;
		}
		if (slotIndex < 0 || slotIndex >= field_7761.size()) {
			return;
		}
		class_1735 slot = field_7761.get(slotIndex);
		switch (actionType) {
			case field_7790 -> pickup(slot);
			case field_7794 -> method_7601(player, slotIndex);
			case field_7791 -> swapWithHotbar(slot, button, player);
			case field_7795 -> {
				if (cursorStack.method_7960() && slot.method_7681()) {
					player.method_7328(slot.method_7671(button == 0 ? 1 : slot.method_7677().method_7947()), false);
				}
			}
			default -> {
			}
		}
	}

	// PICKUP: merge the cursor into a matching slot, otherwise swap cursor and slot
	private void pickup(class_1735 slot) {
		class_1799 slotStack = slot.method_7677();
		if (!cursorStack.method_7960() && !slotStack.method_7960() && class_1799.method_31577(slotStack, cursorStack)) {
			int moved = Math.min(cursorStack.method_7947(), Math.min(slotStack.method_7914(), slot.method_7675()) - slotStack.method_7947());
			if (moved > 0) {
				slotStack.method_7933(moved);
				cursorStack.method_7934(moved);
				slot.method_7668();
			}
			return;
		}
		if (!cursorStack.method_7960() && !slot.method_7680(cursorStack)) {
			return;
		}
		class_1799 taken = slotStack;
		slot.method_7673(cursorStack);
		cursorStack = taken;
	}

	private void swapWithHotbar(class_1735 slot, int button, class_1657 player) {
		class_1661 inventory = player.method_31548();
		if (button < 0 || button >= 9) {
			return;
		}
		class_1799 hotbar = inventory.method_5438(button);
		inventory.method_5447(button, slot.method_7677());
		slot.method_7673(hotbar);
	}

	// quickMove: moves the slot's stack to the first empty slot backed by another inventory
	public class_1799 method_7601(class_1657 player, int slotIndex) {
		class_1735 from = field_7761.get(slotIndex);
		if (!from.method_7681()) {
			return class_1799.field_8037;
		}
		for (class_1735 to : field_7761) {
			if (to.field_7871 != from.field_7871 && !to.method_7681() && to.method_7680(from.method_7677())) {
				class_1799 stack = from.method_7677();
				from.method_7673(class_1799.field_8037);
				to.method_7673(stack);
				return stack.method_7972();
			}
		}
		return class_1799.field_8037;
	}

	// onClosed: the cursor stack goes back into the player's inventory (or is dropped if it does not fit)
	public void method_7595(class_1657 player) {
		if (!cursorStack.method_7960()) {
			class_1799 stack = cursorStack;
			cursorStack = class_1799.field_8037;
			player.method_31548().method_7394(stack);
			if (!stack.method_7960()) {
				player.method_7328(stack, false);
			}
		}
	}
}
