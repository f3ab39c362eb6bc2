// Stand-in for Minecraft's KeyBinding (class_304): a key code bound to a pressed state, found by code as the keyboard reports keys.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
	private static final Map<Integer, class_304> KEY_TO_BINDINGS = new HashMap<>();
	private final String translationKey;
	private final String category;
	private boolean pressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
		this.translationKey = translationKey;
		this.category = category;
		// type is ignored, so codes alone key the map; Minecraft keys it by type and code.
		KEY_TO_BINDINGS.put(code, this);
	}

	// Keyboard event for a GLFW key code: updates the binding bound to that key, if any.
	public static void setKeyPressed(int code, boolean pressed) {
		class_304 binding = KEY_TO_BINDINGS.get(code);
		if (binding != null) {
			binding.method_23481(pressed);
		}
	}

	public static void method_1437() {
		for (class_304 binding : KEY_TO_BINDINGS.values()) {
			binding.method_23481(false);
		}
	}

	public boolean method_1434() {
		return pressed;
	}

	public void method_23481(boolean pressed) {
		this.pressed = pressed;
	}

	public String method_1431() {
		return translationKey;
	}

	public String method_1423() {
		return category;
	}
}
