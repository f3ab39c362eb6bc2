// Stand-in for Minecraft's AnimalEntity (class_1429): passive animals and their natural spawn rule (vanilla's PassiveEntity layer is left out).
package net.minecraft;

public abstract class class_1429 extends class_1314 {
	protected class_1429(class_1299<? extends class_1429> type, class_1937 world) {
		super(type, world);
	}

	// isValidNaturalSpawn: solid ground below and light above 8
	public static boolean method_20663(class_1299<? extends class_1429> type, class_1936 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
		class_2338 below = pos.method_10074();
		return world.method_8320(below).method_26212(world, below) && world.method_22339(pos) > 8;
	}
}
