// Stand-in for Minecraft's Difficulty (class_1267), in vanilla order with ids 0..3.
package net.minecraft;

public enum class_1267 {
	field_5801(0, "peaceful"),
	field_5805(1, "easy"),
	field_5802(2, "normal"),
	field_5807(3, "hard");

	private final int id;
	private final String name;

	class_1267(int id, String name) {
		this.id = id;
		this.name = name;
	}

	// getId
	public int method_5461() {
		return id;
	}

	// stand-in: by id, wrapping like vanilla's byId
	public static class_1267 byId(int id) {
		return values()[Math.floorMod(id, values().length)];
	}
}
