// Stand-in for Minecraft's Registries (class_7923): the static game registries.
package net.minecraft;

import java.util.List;

public final class class_7923 {
	public static final class_2378<class_3414> field_41172 = new class_2370<>(class_7924.field_41225);
	public static final class_2378<class_1291> field_41174 = new class_2370<>(class_7924.field_41208);
	public static final class_7922<class_2248> field_41175 = new class_2348<>("air", class_7924.field_41254);
	public static final class_7922<class_1299<?>> field_41177 = new class_2348<>("pig", class_7924.field_41266);
	public static final class_7922<class_1792> field_41178 = new class_2348<>("air", class_7924.field_41197);
	public static final class_2378<class_2591<?>> field_41181 = new class_2370<>(class_7924.field_41255);

	// stand-in: every static registry (DynamicRegistryManager includes them)
	public static List<class_2378<?>> all() {
		// Just six here; Minecraft's Registries holds many more.
		return List.of(field_41172, field_41174, field_41175, field_41177, field_41178, field_41181);
	}

	// Like vanilla's Bootstrap: load the classes whose static fields register the game's own entries.
	static {
		for (String holder : new String[]{"class_1294", "class_2246", "class_1299", "class_1802", "class_2591"}) {
			try {
				Class.forName("net.minecraft." + holder, true, class_7923.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	private class_7923() {
	}
}
