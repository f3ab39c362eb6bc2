// Stand-in for Minecraft's NbtList (class_2499): a list of NBT elements that all have one type.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * set and remove are not overridden, so AbstractList makes them throw
 * UnsupportedOperationException in this stub, while Minecraft's NbtList supports both.
 */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
	private final List<class_2520> value = new ArrayList<>();
	private byte type;

	public class_2499() {
	}

	// getHeldType: element type id, 0 while empty
	public byte method_10601() {
		return type;
	}

	private boolean canAdd(class_2520 element) {
		if (element.method_10711() == 0) {
			return false;
		}
		if (type == 0) {
			type = element.method_10711();
			return true;
		}
		return type == element.method_10711();
	}

	@Override
	public class_2520 get(int index) {
		return value.get(index);
	}

	@Override
	public int size() {
		return value.size();
	}

	@Override
	public void add(int index, class_2520 element) {
		if (!canAdd(element)) {
			// This stub throws IllegalArgumentException for a tag of the wrong type; Minecraft's
			// NbtList throws UnsupportedOperationException.
			throw new IllegalArgumentException("Trying to add tag of type " + element.method_10711() + " to list of " + type);
		}
		value.add(index, element);
	}

	public class_2487 method_10602(int index) {
		if (index >= 0 && index < value.size() && value.get(index) instanceof class_2487 c) {
			return c;
		}
		return new class_2487();
	}

	public String method_10608(int index) {
		if (index < 0 || index >= value.size()) {
			return "";
		}
		class_2520 e = value.get(index);
		return e.method_10711() == 8 ? e.method_10714() : e.toString();
	}

	public double method_10611(int index) {
		return index >= 0 && index < value.size() && value.get(index) instanceof class_2489 d ? d.value() : 0.0;
	}

	public float method_10604(int index) {
		return index >= 0 && index < value.size() && value.get(index) instanceof class_2494 f ? f.value() : 0.0F;
	}

	public byte method_10711() {
		return 9;
	}

	public class_2499 method_10612() {
		class_2499 copy = new class_2499();
		for (class_2520 e : value) {
			copy.add(e.method_10707());
		}
		return copy;
	}

	public class_2520 method_10707() {
		return method_10612();
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeByte(value.isEmpty() ? 0 : type);
		out.writeInt(value.size());
		for (class_2520 e : value) {
			e.method_10713(out);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < value.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(value.get(i));
		}
		return sb.append(']').toString();
	}
}
