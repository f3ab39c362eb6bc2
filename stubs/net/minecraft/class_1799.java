// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and optional NBT.
package net.minecraft;

import java.util.Objects;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

	private final class_1792 item;
	private int count;
	private class_2487 nbt;

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item == null ? null : item.method_8389();
		this.count = count;
	}

	public boolean method_7960() {
		return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
	}

	public class_1792 method_7909() {
		return method_7960() ? class_1802.field_8162 : item;
	}

	public boolean method_31574(class_1792 item) {
		return method_7909() == item;
	}

	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	public void method_7939(int count) {
		this.count = count;
	}

	public void method_7933(int amount) {
		method_7939(count + amount);
	}

	public void method_7934(int amount) {
		method_7933(-amount);
	}

	public int method_7914() {
		return method_7909().method_7882();
	}

	public boolean method_7985() {
		return !method_7960() && nbt != null && !nbt.method_33133();
	}

	public class_1799 method_7972() {
		if (method_7960()) {
			return field_8037;
		}
		class_1799 copy = new class_1799(item, count);
		if (nbt != null) {
			copy.nbt = nbt.method_10553();
		}
		return copy;
	}

	public class_1799 method_46651(int count) {
		if (method_7960()) {
			return field_8037;
		}
		class_1799 copy = method_7972();
		copy.method_7939(count);
		return copy;
	}

	// split: takes up to amount items off this stack into a new one
	public class_1799 method_7971(int amount) {
		int taken = Math.min(amount, method_7947());
		class_1799 split = method_46651(taken);
		method_7934(taken);
		return split;
	}

	public class_2487 method_7953(class_2487 nbt) {
		class_2960 id = class_7923.field_41178.method_10221(method_7909());
		nbt.method_10582("id", id == null ? "minecraft:air" : id.toString());
		nbt.method_10567("Count", (byte) method_7947());
		if (this.nbt != null) {
			nbt.method_10566("tag", this.nbt.method_10553());
		}
		return nbt;
	}

	public static class_1799 method_7915(class_2487 nbt) {
		class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
		class_1792 item = id == null ? class_1802.field_8162 : class_7923.field_41178.method_10223(id);
		class_1799 stack = new class_1799(item, nbt.method_10571("Count"));
		if (nbt.method_10573("tag", 10)) {
			stack.nbt = nbt.method_10562("tag").method_10553();
		}
		return stack.method_7960() ? field_8037 : stack;
	}

	// areItemsEqual plus equal NBT (vanilla canCombine)
	public static boolean method_31577(class_1799 a, class_1799 b) {
		// Vanilla compares the raw tags, so an empty compound and no tag differ there, but this
		// stub treats both as no tag.
		return a.method_7909() == b.method_7909() && Objects.equals(a.method_7985() ? a.nbt : null, b.method_7985() ? b.nbt : null);
	}

	@Override
	public String toString() {
		return method_7947() + " " + method_7909();
	}
}
