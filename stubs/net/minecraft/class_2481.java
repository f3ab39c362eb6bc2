// Stand-in for Minecraft's NbtByte (class_2481): a byte NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public class class_2481 extends class_2514 {
	private final byte value;

	public class_2481(byte value) {
		this.value = value;
	}

	/**
	 * This and the boolean form make new objects on every call, unlike vanilla's cached shared
	 * instances.
	 */
	public static class_2481 method_23233(byte value) {
		return new class_2481(value);
	}

	public static class_2481 method_23234(boolean value) {
		return new class_2481((byte) (value ? 1 : 0));
	}

	public Number numberValue() {
		return value;
	}

	public byte method_10711() {
		return 1;
	}

	public class_2520 method_10707() {
		return this;
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeByte(value);
	}

	@Override
	public String toString() {
		return value + "b";
	}
}
