// Stand-in for Minecraft's DynamicRegistryManager (class_5455): registries by key (data-driven ones plus the static ones).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface class_5455 {
	// getOptional(registry key)
	<E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

	// get(registry key): throws if absent
	default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
		return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}

	// stand-in implementation: a map the server fills (damage types ...), starting with the static registries
	class Simple implements class_5455 {
		private final Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();

		public Simple() {
			for (class_2378<?> registry : class_7923.all()) {
				put(registry);
			}
		}

		public void put(class_2378<?> registry) {
			registries.put(registry.method_30517(), registry);
		}

		@SuppressWarnings("unchecked")
		public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
			return Optional.ofNullable((class_2378<E>) registries.get(key));
		}
	}
}
