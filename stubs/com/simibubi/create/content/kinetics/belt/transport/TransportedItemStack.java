// Stand-in for Create's TransportedItemStack: an item riding a belt at a position along it; the furthest along sorts first.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.class_1799;
import net.minecraft.class_2487;

public class TransportedItemStack implements Comparable<TransportedItemStack> {
	public class_1799 stack;
	public float beltPosition;

	public TransportedItemStack(class_1799 stack) {
		this.stack = stack;
	}

	@Override
	public int compareTo(TransportedItemStack o) {
		return beltPosition < o.beltPosition ? 1 : beltPosition > o.beltPosition ? -1 : 0;
	}

	public TransportedItemStack fullCopy() {
		TransportedItemStack copy = new TransportedItemStack(stack.method_7972());
		copy.beltPosition = beltPosition;
		return copy;
	}

	/**
	 * Saves only the item and belt position, whereas Create's class also saves more of the item's
	 * movement state, such as its side offset.
	 */
	public class_2487 serializeNBT() {
		class_2487 nbt = new class_2487();
		nbt.method_10566("Item", stack.method_7953(new class_2487()));
		nbt.method_10548("Pos", beltPosition);
		return nbt;
	}

	public static TransportedItemStack read(class_2487 nbt) {
		TransportedItemStack stack = new TransportedItemStack(class_1799.method_7915(nbt.method_10562("Item")));
		stack.beltPosition = nbt.method_10583("Pos");
		return stack;
	}
}
