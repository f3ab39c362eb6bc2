// Stand-in for Minecraft's Biome (class_1959): here only its mob spawn settings.
package net.minecraft;

public class class_1959 {
	private final class_5483 spawnSettings;

	public class_1959(class_5483 spawnSettings) {
		this.spawnSettings = spawnSettings;
	}

	public class_5483 method_30966() {
		return this.spawnSettings;
	}

	// the biome every overworld position has in the stand-in: plains, with zombies and creepers as monsters
	public static final class_1959 PLAINS = new class_1959(new class_5483.Builder()
			.spawn(class_1311.field_6302, new class_5483.class_1964(class_1299.field_6051, 100, 4, 4))
			.spawn(class_1311.field_6302, new class_5483.class_1964(class_1299.field_6046, 100, 4, 4))
			.build());
	// nether and end: no natural spawns in the stand-in
	public static final class_1959 EMPTY = new class_1959(new class_5483.Builder().build());
}
