// Stand-in for Minecraft's Difficulty (class_1267), in vanilla order with ids 0..3.
package net.minecraft;

public enum class_1267 {
	field_5801(0), // PEACEFUL
	field_5805(1), // EASY
	field_5802(2), // NORMAL
	field_5807(3); // HARD

	private final int id;

	class_1267(int id) {
		this.id = id;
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
