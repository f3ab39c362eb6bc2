// Stand-in for Minecraft's NbtInt (class_2497): a int NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2497 extends class_2514 {
	private final int value;

	public class_2497(int value) {
		this.value = value;
	}

	/**
	 * Always a new object in this stub; Minecraft's NbtInt reuses cached instances for small
	 * values.
	 */
	public static class_2497 method_23247(int value) {
		return new class_2497(value);
	}

	public Number numberValue() {
		return value;
	}

	public byte method_10711() {
		return 3;
	}

	public class_2520 method_10707() {
		return this;
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeInt(value);
	}

	@Override
	public String toString() {
		return value + "";
	}
}
