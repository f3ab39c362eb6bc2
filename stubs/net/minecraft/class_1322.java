// Stand-in for Minecraft's EntityAttributeModifier (class_1322): a UUID-keyed change to an attribute.
package net.minecraft;

import java.util.UUID;
import java.util.function.Supplier;

public class class_1322 {
	private final UUID uuid;
	private final Supplier<String> nameGetter;
	private final double value;
	private final class_1323 operation;

	public class_1322(String name, double value, class_1323 operation) {
		this(UUID.randomUUID(), () -> name, value, operation);
	}

	public class_1322(UUID uuid, String name, double value, class_1323 operation) {
		this(uuid, () -> name, value, operation);
	}

	public class_1322(UUID uuid, Supplier<String> nameGetter, double value, class_1323 operation) {
		this.uuid = uuid;
		this.nameGetter = nameGetter;
		this.value = value;
		this.operation = operation;
	}

	// getId
	public UUID method_6189() {
		return uuid;
	}

	// getName
	public String method_6185() {
		return nameGetter.get();
	}

	public class_1323 method_6182() {
		return operation;
	}

	public double method_6186() {
		return value;
	}

	// toNbt
	public class_2487 method_6190() {
		class_2487 nbt = new class_2487();
		nbt.method_10582("Name", method_6185());
		nbt.method_10549("Amount", value);
		nbt.method_10569("Operation", operation.getId());
		nbt.method_25927("UUID", uuid);
		return nbt;
	}

	// fromNbt: null when malformed
	public static class_1322 method_6188(class_2487 nbt) {
		try {
			return new class_1322(nbt.method_25926("UUID"), nbt.method_10558("Name"), nbt.method_10574("Amount"), class_1323.fromId(nbt.method_10550("Operation")));
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_1322 m && m.uuid.equals(uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return "AttributeModifier{amount=" + value + ", operation=" + operation + ", name='" + method_6185() + "', id=" + uuid + "}";
	}

	public enum class_1323 {
		field_6328, // ADDITION
		field_6330, // MULTIPLY_BASE
		field_6331; // MULTIPLY_TOTAL

		public int getId() {
			return ordinal();
		}

		public static class_1323 fromId(int id) {
			if (id < 0 || id >= values().length) {
				throw new IllegalArgumentException("No operation with value " + id);
			}
			return values()[id];
		}
	}
}
