// Stand-in for Minecraft's TagKey (class_6862): a named tag of a registry; members are added by whoever owns the values.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
	private static final Map<class_6862<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

	// of(registry, id)
	public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
		// Minecraft interns these; here each call makes a new, equal record.
		return new class_6862<>(registry, id);
	}

	// stand-in: put a value in this tag
	public void add(T value) {
		MEMBERS.computeIfAbsent(this, k -> Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()))).add(value);
	}

	// stand-in: is the value in this tag
	public boolean contains(Object value) {
		Set<Object> set = MEMBERS.get(this);
		return set != null && set.contains(value);
	}

	@Override
	public String toString() {
		return "TagKey[" + comp_326.method_29177() + " / " + comp_327 + "]";
	}
}
