// Stand-in for Minecraft's NbtLongArray (class_2501): a long[] NBT value.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike Minecraft's NbtLongArray, this stub is not a list of NbtLong elements; it exposes only
 * the raw array.
 */
public class class_2501 implements class_2520 {
	private final long[] value;

	public class_2501(long[] value) {
		this.value = value;
	}

	public long[] value() {
		return value;
	}

	public byte method_10711() {
		return 12;
	}

	public class_2520 method_10707() {
		return new class_2501(value.clone());
	}

	public void method_10713(DataOutput out) throws IOException {
		out.writeInt(value.length);
		for (long v : value) {
			out.writeLong(v);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2501 other && Arrays.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[L;");
		for (int i = 0; i < value.length; i++) {
			sb.append(i == 0 ? "" : ",").append(value[i]);
		}
		return sb.append(']').toString();
	}
}
