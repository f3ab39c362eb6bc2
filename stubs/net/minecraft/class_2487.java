// Stand-in for Minecraft's NbtCompound (class_2487): named NBT elements; getters give vanilla's defaults when absent.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
	private final Map<String, class_2520> entries = new HashMap<>();

	public class_2487() {
	}

	// getKeys
	public Set<String> method_10541() {
		return entries.keySet();
	}

	// isEmpty
	public boolean method_33133() {
		return entries.isEmpty();
	}

	public class_2520 method_10566(String key, class_2520 element) {
		if (element == null) {
			throw new IllegalArgumentException("Invalid null NBT value with key " + key);
		}
		return entries.put(key, element);
	}

	// getType(key): 0 when absent
	public byte method_10540(String key) {
		class_2520 e = entries.get(key);
		return e == null ? 0 : e.method_10711();
	}

	public boolean method_10545(String key) {
		return entries.containsKey(key);
	}

	public boolean method_10573(String key, int type) {
		int actual = method_10540(key);
		if (actual == type) {
			return true;
		}
		return type == NUMBER_TYPE && actual >= BYTE_TYPE && actual <= DOUBLE_TYPE;
	}

	public void method_10567(String key, byte value) {
		entries.put(key, class_2481.method_23233(value));
	}

	public void method_10575(String key, short value) {
		entries.put(key, class_2516.method_23254(value));
	}

	public void method_10569(String key, int value) {
		entries.put(key, class_2497.method_23247(value));
	}

	public void method_10544(String key, long value) {
		entries.put(key, class_2503.method_23251(value));
	}

	public void method_10548(String key, float value) {
		entries.put(key, class_2494.method_23244(value));
	}

	public void method_10549(String key, double value) {
		entries.put(key, class_2489.method_23241(value));
	}

	public void method_10582(String key, String value) {
		entries.put(key, class_2519.method_23256(value));
	}

	public void method_10556(String key, boolean value) {
		entries.put(key, class_2481.method_23234(value));
	}

	public void method_10539(String key, int[] value) {
		entries.put(key, new class_2495(value));
	}

	public void method_10564(String key, long[] value) {
		entries.put(key, new class_2501(value));
	}

	public void method_25927(String key, UUID uuid) {
		long most = uuid.getMostSignificantBits();
		long least = uuid.getLeastSignificantBits();
		entries.put(key, new class_2495(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
	}

	public boolean method_25928(String key) {
		return entries.get(key) instanceof class_2495 a && a.size() == 4;
	}

	// getUuid: throws like vanilla when the tag is not a 4-int array
	public UUID method_25926(String key) {
		if (!(entries.get(key) instanceof class_2495 a) || a.size() != 4) {
			throw new IllegalArgumentException("Expected UUID-Array to be of length 4 at " + key);
		}
		int[] v = a.value();
		return new UUID((long) v[0] << 32 | v[1] & 4294967295L, (long) v[2] << 32 | v[3] & 4294967295L);
	}

	private class_2514 number(String key) {
		return method_10573(key, NUMBER_TYPE) ? (class_2514) entries.get(key) : null;
	}

	public byte method_10571(String key) {
		class_2514 n = number(key);
		return n == null ? 0 : n.byteValue();
	}

	public short method_10568(String key) {
		class_2514 n = number(key);
		return n == null ? 0 : n.shortValue();
	}

	public int method_10550(String key) {
		class_2514 n = number(key);
		return n == null ? 0 : n.intValue();
	}

	public long method_10537(String key) {
		class_2514 n = number(key);
		return n == null ? 0L : n.longValue();
	}

	public float method_10583(String key) {
		class_2514 n = number(key);
		return n == null ? 0.0F : n.floatValue();
	}

	public double method_10574(String key) {
		class_2514 n = number(key);
		return n == null ? 0.0 : n.doubleValue();
	}

	public boolean method_10577(String key) {
		return method_10571(key) != 0;
	}

	public String method_10558(String key) {
		return method_10573(key, STRING_TYPE) ? entries.get(key).method_10714() : "";
	}

	public long[] method_10565(String key) {
		return entries.get(key) instanceof class_2501 a ? a.value() : new long[0];
	}

	public class_2487 method_10562(String key) {
		return entries.get(key) instanceof class_2487 c ? c : new class_2487();
	}

	// getList(key, type): empty list unless the list holds elements of that type (or is empty)
	public class_2499 method_10554(String key, int type) {
		if (entries.get(key) instanceof class_2499 list) {
			if (!list.isEmpty() && list.method_10601() != type) {
				return new class_2499();
			}
			return list;
		}
		return new class_2499();
	}

	public class_2487 method_10553() {
		class_2487 copy = new class_2487();
		for (Map.Entry<String, class_2520> e : entries.entrySet()) {
			copy.entries.put(e.getKey(), e.getValue().method_10707());
		}
		return copy;
	}

	public class_2520 method_10707() {
		return method_10553();
	}

	public byte method_10711() {
		return COMPOUND_TYPE;
	}

	public void method_10713(DataOutput out) throws IOException {
		for (Map.Entry<String, class_2520> e : entries.entrySet()) {
			out.writeByte(e.getValue().method_10711());
			out.writeUTF(e.getKey());
			e.getValue().method_10713(out);
		}
		out.writeByte(END_TYPE);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2487 c && c.entries.equals(entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, class_2520> e : new java.util.TreeMap<>(entries).entrySet()) {
			// Keys are written unquoted. Vanilla quotes keys with characters outside letters,
			// digits and ._+-.
			sb.append(sb.length() == 1 ? "" : ",").append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
