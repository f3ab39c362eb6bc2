// Stand-in for Minecraft's NbtIntArray (class_2495): a int[] NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike Minecraft's NbtIntArray, this stub is not a list of NbtInt elements; it exposes only the
 * raw array.
 */
public class class_2495 implements class_2520 {
	private final int[] value;

	public class_2495(int[] value) {
		this.value = value;
	}

	public int[] value() {
		return value;
	}

	public int size() {
		return value.length;
	}

	public byte method_10711() {
		return 11;
	}

	public class_2520 method_10707() {
		return new class_2495(value.clone());
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (int v : value) {
			out.writeInt(v);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2495 other && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[I;");
		for (int i = 0; i < value.length; i++) {
			sb.append(i == 0 ? "" : ",").append(value[i]);
		}
		return sb.append(']').toString();
	}
}
