// Stand-in for Minecraft's Identifier (class_2960): a namespace:path id, default namespace "minecraft".
package net.minecraft;

public class class_2960 {
	private final String namespace;
	private final String path;

	public class_2960(String namespace, String path) {
		if (namespace == null || namespace.isEmpty()) {
			namespace = "minecraft";
		}
		if (!isNamespaceValid(namespace) || !isPathValid(path)) {
			// Minecraft throws its InvalidIdentifierException here; this stub's
			// IllegalArgumentException is what tryParse catches.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	public class_2960(String id) {
		this(namespaceOf(id), pathOf(id));
	}

	private static String namespaceOf(String id) {
		int i = id.indexOf(':');
		return i > 0 ? id.substring(0, i) : "minecraft";
	}

	private static String pathOf(String id) {
		int i = id.indexOf(':');
		return i >= 0 ? id.substring(i + 1) : id;
	}

	// tryParse: null when invalid
	public static class_2960 method_12829(String id) {
		try {
			return new class_2960(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isNamespaceValid(String ns) {
		for (int i = 0; i < ns.length(); i++) {
			char c = ns.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPathValid(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	public String method_12832() {
		return path;
	}

	public String method_12836() {
		return namespace;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
