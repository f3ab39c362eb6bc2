// Stand-in for Minecraft's Registry (class_2378): id <-> value <-> key maps for one kind of game object.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
	// register(registry, id, entry)
	static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
		return method_39197(registry, class_5321.method_29179(registry.method_30517(), id), entry);
	}

	// register(registry, key, entry)
	static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
		registry.add(key, entry);
		return entry;
	}

	// getKey: key of this registry
	class_5321<? extends class_2378<T>> method_30517();

	// add (vanilla: MutableRegistry.add); throws IllegalStateException on a duplicate key or value
	class_6880.class_6883<T> add(class_5321<T> key, T value);

	// getId: null if the value is not registered
	class_2960 method_10221(T value);

	// get(Identifier): null (or the default) if absent
	T method_10223(class_2960 id);

	// containsId
	boolean method_10250(class_2960 id);

	// getEntrySet
	Set<Map.Entry<class_5321<T>, T>> method_29722();

	// getEntry(RegistryKey)
	Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

	// entryOf: throws if the key is missing
	default class_6880.class_6883<T> method_40290(class_5321<T> key) {
		return method_40264(key).orElseThrow(() -> new IllegalStateException("Missing key in " + method_30517() + ": " + key));
	}

	// getReadOnlyWrapper
	class_7225.class_7226<T> method_46771();
}
