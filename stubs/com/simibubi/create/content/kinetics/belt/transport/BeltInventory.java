// Stand-in for Create's BeltInventory: the items on a belt, in belt order, with the inserts and removals queued for its next tick.
package com.simibubi.create.content.kinetics.belt.transport;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

public class BeltInventory {
	private final List<TransportedItemStack> items = new ArrayList<>();
	private final List<TransportedItemStack> toInsert = new ArrayList<>();
	private final List<TransportedItemStack> toRemove = new ArrayList<>();
	private boolean beltMovementPositive = true;
	// the item a client shows before the belt has ticked
	private TransportedItemStack lazyClientItem;

	public List<TransportedItemStack> getTransportedItems() {
		return items;
	}

	public void addItem(TransportedItemStack stack) {
		toInsert.add(stack);
	}

	public void remove(TransportedItemStack stack) {
		toRemove.add(stack);
	}

	// the belt's tick: queued removals, then queued inserts, each in belt order
	public void tick() {
		// Items never move along the belt here; Create's tick also advances them.
		items.removeAll(toRemove);
		toRemove.clear();
		for (TransportedItemStack stack : toInsert) {
			int index = 0;
			for (TransportedItemStack item : items) {
				if (item.compareTo(stack) > 0 == beltMovementPositive) {
					break;
				}
				index++;
			}
			items.add(index, stack);
		}
		toInsert.clear();
	}

	public class_2487 write() {
		class_2487 nbt = new class_2487();
		class_2499 list = new class_2499();
		for (TransportedItemStack stack : items) {
			list.add(stack.serializeNBT());
		}
		nbt.method_10566("Items", list);
		if (lazyClientItem != null) {
			nbt.method_10566("LazyItem", lazyClientItem.serializeNBT());
		}
		nbt.method_10556("PositiveOrder", beltMovementPositive);
		return nbt;
	}

	public void read(class_2487 nbt) {
		items.clear();
		class_2499 list = nbt.method_10554("Items", 10);
		for (int i = 0; i < list.size(); i++) {
			items.add(TransportedItemStack.read(list.method_10602(i)));
		}
		if (nbt.method_10573("LazyItem", 10)) {
			lazyClientItem = TransportedItemStack.read(nbt.method_10562("LazyItem"));
		}
		beltMovementPositive = nbt.method_10577("PositiveOrder");
	}

	public int queuedChanges() {
		return toInsert.size() + toRemove.size();
	}
}
