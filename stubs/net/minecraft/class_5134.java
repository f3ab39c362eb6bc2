// Stand-in for Minecraft's EntityAttributes (class_5134): the generic attributes, with their ids.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_5134 {
	/**
	 * Only the five attributes below are registered, so other vanilla attribute ids, such as
	 * generic.armor_toughness, give null from byId in this stub.
	 */
	private static final Map<String, class_1320> BY_ID = new LinkedHashMap<>();

	public static final class_1320 field_23716 = register("generic.max_health", new class_1320("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
	public static final class_1320 field_23717 = register("generic.follow_range", new class_1320("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0));
	public static final class_1320 field_23719 = register("generic.movement_speed", new class_1320("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0));
	public static final class_1320 field_23721 = register("generic.attack_damage", new class_1320("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
	public static final class_1320 field_23724 = register("generic.armor", new class_1320("attribute.name.generic.armor", 0.0, 0.0, 30.0));

	private class_5134() {
	}

	private static class_1320 register(String id, class_1320 attribute) {
		BY_ID.put("minecraft:" + id, attribute);
		return attribute;
	}

	// stand-in: attribute by id ("minecraft:generic.max_health"), null if unknown
	public static class_1320 byId(String id) {
		return BY_ID.get(id.indexOf(':') < 0 ? "minecraft:" + id : id);
	}

	// stand-in: id of an attribute, null if unknown
	public static String idOf(class_1320 attribute) {
		for (Map.Entry<String, class_1320> e : BY_ID.entrySet()) {
			if (e.getValue() == attribute) {
				return e.getKey();
			}
		}
		return null;
	}
}
