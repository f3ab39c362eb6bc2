// Stand-in for Minecraft's HostileEntity (class_1588): monsters; attack damage and the darkness spawn rules.
package net.minecraft;

import java.util.Map;

public abstract class class_1588 extends class_1314 {
	protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
		super(type, world);
	}

	// createHostileAttributes: mob attributes plus attack damage
	@Override
	protected void method_26827(Map<class_1320, Double> defaults) {
		super.method_26827(defaults);
		defaults.put(class_5134.field_23721, class_5134.field_23721.method_6169());
	}

	// isSpawnDark: vanilla rejects when sky light beats a 0..31 roll, then needs light <= a 0..7 roll
	public static boolean method_20679(class_5425 world, class_2338 pos, class_5819 random) {
		if (world.getSkyLightLevel(pos) > random.method_43048(32)) {
			return false;
		}
		// Unlike vanilla, no dimension block-light limit and no thunder lighting adjustment are
		// applied here.
		return world.method_22339(pos) <= random.method_43048(8);
	}

	public static boolean method_20680(class_1299<? extends class_1588> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
		return world.method_8407() != class_1267.field_5801 && method_20679(world, pos, random)
				&& method_20636(type, world, spawnReason, pos, random);
	}

	public static boolean method_20681(class_1299<? extends class_1588> type, class_1936 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
		return world.method_8407() != class_1267.field_5801 && method_20636(type, world, spawnReason, pos, random);
	}
}
