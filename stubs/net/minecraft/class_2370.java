// Stand-in for Minecraft's SimpleRegistry (class_2370): the plain map-backed registry.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class class_2370<T> implements class_2378<T> {
	private final class_5321<? extends class_2378<T>> key;
	private final List<class_6880.class_6883<T>> rawIdToEntry = new ArrayList<>();
	private final Map<class_2960, class_6880.class_6883<T>> idToEntry = new LinkedHashMap<>();
	private final Map<class_5321<T>, class_6880.class_6883<T>> keyToEntry = new LinkedHashMap<>();
	private final Map<T, class_6880.class_6883<T>> valueToEntry = new IdentityHashMap<>();

	public class_2370(class_5321<? extends class_2378<T>> key) {
		this.key = key;
	}

	public class_5321<? extends class_2378<T>> method_30517() {
		return key;
	}

	/**
	 * This stub keeps no frozen state, so adding never fails on a frozen registry, unlike vanilla,
	 * which throws IllegalStateException once the registry is frozen.
	 */
	public synchronized class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
		if (idToEntry.containsKey(entryKey.method_29177())) {
			throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
		}
		if (valueToEntry.containsKey(value)) {
			throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
		}
		class_6880.class_6883<T> entry = new class_6880.class_6883<>(entryKey, value);
		rawIdToEntry.add(entry);
		idToEntry.put(entryKey.method_29177(), entry);
		keyToEntry.put(entryKey, entry);
		valueToEntry.put(value, entry);
		return entry;
	}

	public class_2960 method_10221(T value) {
		class_6880.class_6883<T> e = valueToEntry.get(value);
		return e == null ? null : e.method_40237().method_29177();
	}

	public T method_10223(class_2960 id) {
		class_6880.class_6883<T> e = idToEntry.get(id);
		return e == null ? null : e.comp_349();
	}

	public boolean method_10250(class_2960 id) {
		return idToEntry.containsKey(id);
	}

	/**
	 * Gives a new, modifiable set copied at call time, unlike vanilla, which returns a live,
	 * unmodifiable view of the entries.
	 */
	public Set<Map.Entry<class_5321<T>, T>> method_29722() {
		return keyToEntry.entrySet().stream()
				.map(e -> Map.entry(e.getKey(), e.getValue().comp_349()))
				.collect(Collectors.toCollection(java.util.LinkedHashSet::new));
	}

	public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> entryKey) {
		return Optional.ofNullable(keyToEntry.get(entryKey));
	}

	public class_7225.class_7226<T> method_46771() {
		class_2370<T> registry = this;
		return new class_7225.class_7226<>() {
			public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) {
				return registry.method_40264(entryKey);
			}
		};
	}

	@Override
	public Iterator<T> iterator() {
		return rawIdToEntry.stream().map(class_6880.class_6883::comp_349).iterator();
	}

	@Override
	public String toString() {
		// Shows the entry count, where vanilla shows the registry's lifecycle.
		return "Registry[" + key + " (" + rawIdToEntry.size() + " entries)]";
	}
}
