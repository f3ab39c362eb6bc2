// Stand-in for Minecraft's ScreenHandler (class_1703): the slots of an open container screen and the clicks on them.
package net.minecraft;

public abstract class class_1703 {
	public final class_2371<class_1735> field_7761 = class_2371.method_10211();
	public final int field_7763;
	private class_1799 cursorStack = class_1799.field_8037;

	protected class_1703(int syncId) {
		this.field_7763 = syncId;
	}

	protected class_1735 method_7621(class_1735 slot) {
		slot.field_7874 = field_7761.size();
		field_7761.add(slot);
		return slot;
	}

	// syncState: vanilla sends every slot and the cursor to the client; the stand-in's client keeps no screen handler to send to
	public void method_34252() {
	}

	// onClosed: vanilla gives the cursor stack back to the player; the stand-in never sets a player's screen to another
	// handler, so no handler is ever closed
	public void method_7595(class_1657 player) {
	}

	// onSlotClick: only PICKUP is asked of the stand-in
	public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
		if (slotIndex < 0 || slotIndex >= field_7761.size()) {
			return;
		}
		// Button is ignored; vanilla's right click takes half or places one, this acts as left
		// click.
		pickup(field_7761.get(slotIndex));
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
}
