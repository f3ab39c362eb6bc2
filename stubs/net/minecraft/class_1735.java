// Stand-in for Minecraft's Slot (class_1735): one screen slot showing one index of an inventory.
package net.minecraft;

public class class_1735 {
	public final class_1263 field_7871;
	private final int index;
	public int field_7874;

	public class_1735(class_1263 inventory, int index, int x, int y) {
		this.field_7871 = inventory;
		this.index = index;
	}

	public class_1799 method_7677() {
		return field_7871.method_5438(index);
	}

	public boolean method_7681() {
		return !method_7677().method_7960();
	}

	// setStackNoCallbacks
	public void method_48931(class_1799 stack) {
		field_7871.method_5447(index, stack);
		method_7668();
	}

	public void method_7673(class_1799 stack) {
		method_48931(stack);
	}

	public void method_7668() {
		field_7871.method_5431();
	}

	public boolean method_7680(class_1799 stack) {
		// Vanilla's base Slot accepts any stack here, but this stub asks the inventory's isValid
		// instead.
		return field_7871.method_5437(index, stack);
	}

	public int method_7675() {
		return field_7871.method_5444();
	}
}
