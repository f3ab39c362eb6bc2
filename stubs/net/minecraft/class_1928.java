// Stand-in for Minecraft's GameRules (class_1928): one world's boolean rules, keyed by name.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1928 {
	private static final Map<class_4313<class_4310>, Boolean> DEFAULTS = new LinkedHashMap<>();

	/**
	 * This stub registers only these two rules, unlike vanilla's many, so no other rule name
	 * appears in toNbt.
	 */
	public static final class_4313<class_4310> field_19390 = register("doMobSpawning", true);
	public static final class_4313<class_4310> field_19396 = register("doDaylightCycle", true);

	private final Map<class_4313<class_4310>, class_4310> rules = new LinkedHashMap<>();

	public class_1928() {
		DEFAULTS.forEach((key, value) -> rules.put(key, new class_4310(value)));
	}

	private static class_4313<class_4310> register(String name, boolean defaultValue) {
		class_4313<class_4310> key = new class_4313<>(name);
		DEFAULTS.put(key, defaultValue);
		return key;
	}

	// get(key)
	public class_4310 method_20746(class_4313<class_4310> key) {
		return rules.get(key);
	}

	public boolean method_8355(class_4313<class_4310> key) {
		return method_20746(key).method_20753();
	}

	// toNbt: rule name -> "true"/"false", as level.dat stores them
	public class_2487 method_20762() {
		class_2487 nbt = new class_2487();
		rules.forEach((key, rule) -> nbt.method_10582(key.method_20771(), Boolean.toString(rule.method_20753())));
		return nbt;
	}

	// stand-in: read values written by toNbt
	public void readNbt(class_2487 nbt) {
		rules.forEach((key, rule) -> {
			if (nbt.method_10573(key.method_20771(), 8)) {
				rule.set(Boolean.parseBoolean(nbt.method_10558(key.method_20771())));
			}
		});
	}

	public static final class class_4313<T> {
		private final String name;

		public class_4313(String name) {
			this.name = name;
		}

		// getName
		public String method_20771() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class class_4310 {
		private boolean value;

		public class_4310(boolean value) {
			this.value = value;
		}

		// get
		public boolean method_20753() {
			return value;
		}

		// stand-in setter (vanilla's also notifies the server)
		public void set(boolean value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return Boolean.toString(value);
		}
	}
}
