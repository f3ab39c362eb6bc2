// Stand-in for Minecraft's SpawnGroup (class_1311): mob categories with their spawn caps.
package net.minecraft;

/**
 * Vanilla has more groups than these three, AMBIENT among them.
 */
public enum class_1311 {
	field_6302(70, false, false), // MONSTER
	field_6294(10, true, true), // CREATURE
	field_17715(-1, true, true); // MISC

	private final int capacity;
	private final boolean peaceful;
	private final boolean rare;

	class_1311(int capacity, boolean peaceful, boolean rare) {
		this.capacity = capacity;
		this.peaceful = peaceful;
		this.rare = rare;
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
