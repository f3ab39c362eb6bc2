// Stand-in for Minecraft's NbtLong (class_2503): a long NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2503 extends class_2514 {
	private final long value;

	public class_2503(long value) {
		this.value = value;
	}

	/**
	 * Always a new object in this stub; Minecraft's NbtLong reuses cached instances for small
	 * values.
	 */
	public static class_2503 method_23251(long value) {
		return new class_2503(value);
	}

	public Number numberValue() {
		return value;
	}

	public byte method_10711() {
		return 4;
	}

	public class_2520 method_10707() {
		return this;
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeLong(value);
	}

	@Override
	public String toString() {
		return value + "L";
	}
}
