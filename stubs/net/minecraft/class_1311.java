// Stand-in for Minecraft's SpawnGroup (class_1311): mob categories with their spawn caps.
package net.minecraft;

public enum class_1311 {
	field_6302("monster", 70, false, false, 128), // MONSTER
	field_6294("creature", 10, true, true, 128), // CREATURE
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
}
