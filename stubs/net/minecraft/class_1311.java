// Stand-in for Minecraft's SpawnGroup (class_1311): mob categories with their spawn caps.
package net.minecraft;

public enum class_1311 {
	field_6302("monster", 70, false, false, 128), // MONSTER
	field_6294("creature", 10, true, true, 128), // CREATURE
	field_6303("ambient", 15, true, false, 128), // AMBIENT
	field_6300("water_creature", 5, true, false, 128), // WATER_CREATURE
	field_17715("misc", -1, true, true, 128); // MISC

	private final String name;
	private final int capacity;
	private final boolean peaceful;
	private final boolean rare;
	private final int immediateDespawnRange;

	class_1311(String name, int capacity, boolean peaceful, boolean rare, int immediateDespawnRange) {
		this.name = name;
		this.capacity = capacity;
		this.peaceful = peaceful;
		this.rare = rare;
		this.immediateDespawnRange = immediateDespawnRange;
	}

	// getName
	public String method_6133() {
		return name;
	}

	// getCapacity
	public int method_6134() {
		return capacity;
	}

	// isPeaceful
	public boolean method_6135() {
		return peaceful;
	}

	// isRare
	public boolean method_6136() {
		return rare;
	}

	// getImmediateDespawnRange
	public int method_27919() {
		return immediateDespawnRange;
	}

	// getDespawnStartRange
	public int method_27920() {
		return 32;
	}
}
