// Stand-in for Minecraft's RegistryWrapper (class_7225): a read-only view of a registry's entries.
package net.minecraft;

import java.util.stream.Stream;

public interface class_7225<T> extends class_7871<T> {
	Stream<class_6880.class_6883<T>> streamEntries();

	interface class_7226<T> extends class_7225<T> {
		class_5321<? extends class_2378<? extends T>> getRegistryKey();
	}
}
