// Stand-in for Brigadier's CommandContext: the source and parsed arguments of one command run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;

	public CommandContext(S source, String input, Map<String, Object> arguments) {
		this.source = source;
		this.input = input;
		this.arguments = Map.copyOf(arguments);
	}

	public S getSource() {
		return source;
	}

	// getArgument: IllegalArgumentException if absent or of another type, as in Brigadier
	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) {
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		Class<?> boxed = clazz.isPrimitive() ? box(clazz) : clazz;
		if (!boxed.isInstance(value)) {
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
		}
		@SuppressWarnings("unchecked")
		V v = (V) value;
		return v;
	}

	private static Class<?> box(Class<?> c) {
		if (c == int.class) return Integer.class;
		if (c == double.class) return Double.class;
		if (c == float.class) return Float.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		return c;
	}
}
