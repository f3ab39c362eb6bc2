// Stand-in for Minecraft's RegistryEntry (class_6880): a value held by a registry (Reference) or on its own (direct).
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
	// of(value): a direct entry with no key
	static <T> class_6880<T> method_40223(T value) {
		return new Direct<>(value);
	}

	T comp_349();

	// getKey
	Optional<class_5321<T>> method_40230();

	record Direct<T>(T comp_349) implements class_6880<T> {
		public Optional<class_5321<T>> method_40230() {
			return Optional.empty();
		}
	}

	final class class_6883<T> implements class_6880<T> {
		private final class_5321<T> registryKey;
		private final T value;

		public class_6883(class_5321<T> registryKey, T value) {
			this.registryKey = registryKey;
			this.value = value;
		}

		// registryKey
		public class_5321<T> method_40237() {
			return registryKey;
		}

		public T comp_349() {
			return value;
		}

		public Optional<class_5321<T>> method_40230() {
			return Optional.of(registryKey);
		}

		@Override
		public String toString() {
			return "Reference{" + registryKey + "=" + value + "}";
		}
	}
}
