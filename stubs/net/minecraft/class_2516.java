// Stand-in for Minecraft's NbtShort (class_2516): a short NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2516 extends class_2514 {
	private final short value;

	public class_2516(short value) {
		this.value = value;
	}

	/**
	 * Always a new object in this stub; Minecraft's NbtShort reuses cached instances for small
	 * values.
	 */
	public static class_2516 method_23254(short value) {
		return new class_2516(value);
	}

	public Number numberValue() {
		return value;
	}

	public byte method_10711() {
		return 2;
	}

	public class_2520 method_10707() {
		return this;
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeShort(value);
	}

	@Override
	public String toString() {
		return value + "s";
	}
}
