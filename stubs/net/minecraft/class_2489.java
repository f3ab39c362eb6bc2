// Stand-in for Minecraft's NbtDouble (class_2489): a double NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2489 extends class_2514 {
	private final double value;

	public class_2489(double value) {
		this.value = value;
	}

	public static class_2489 method_23241(double value) {
		return new class_2489(value);
	}

	public double value() {
		return value;
	}

	public Number numberValue() {
		return value;
	}

	public byte method_10711() {
		return 6;
	}

	public class_2520 method_10707() {
		return this;
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeDouble(value);
	}

	@Override
	public String toString() {
		return value + "d";
	}
}
