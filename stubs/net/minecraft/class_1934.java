// Stand-in for Minecraft's GameMode (class_1934): survival 0, creative 1, adventure 2, spectator 3.
package net.minecraft;

public enum class_1934 {
	field_9215(0), // SURVIVAL
	field_9220(1), // CREATIVE
	field_9216(2), // ADVENTURE
	field_9219(3); // SPECTATOR

	private final int id;

	class_1934(int id) {
		this.id = id;
	}

	public int method_8379() {
		return id;
	}

	// byId: survival for an unknown id
	public static class_1934 method_8384(int id) {
		for (class_1934 mode : values()) {
			if (mode.id == id) {
				return mode;
			}
		}
		return field_9215;
	}
}
