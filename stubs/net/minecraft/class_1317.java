// Stand-in for Minecraft's SpawnRestriction (class_1317): per entity type, where it may spawn and the predicate it must pass.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1317 {
	private static final Map<class_1299<?>, Entry> RESTRICTIONS = new HashMap<>();

	static {
		method_20637(class_1299.field_6051, class_1319.field_6317, class_1588::method_20680);
		method_20637(class_1299.field_6046, class_1319.field_6317, class_1588::method_20680);
	}

	/**
	 * Vanilla entries also carry a heightmap type, which this stub leaves out.
	 */
	private record Entry(class_1319 location, class_4306<?> predicate) {
	}

	private static <T extends class_1308> void method_20637(class_1299<T> type, class_1319 location, class_4306<T> predicate) {
		if (RESTRICTIONS.put(type, new Entry(location, predicate)) != null) {
			throw new IllegalStateException("Duplicate registration for type " + type);
		}
	}

	public static class_1319 method_6159(class_1299<?> type) {
		Entry entry = RESTRICTIONS.get(type);
		return entry == null ? class_1319.field_19350 : entry.location();
	}

	// canSpawn: the type's predicate, or true for types without a restriction
	@SuppressWarnings("unchecked")
	public static <T extends class_1297> boolean method_20638(class_1299<T> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random) {
		Entry entry = RESTRICTIONS.get(type);
		return entry == null || ((class_4306<T>) entry.predicate()).test(type, world, spawnReason, pos, random);
	}

	// SpawnPredicate
	@FunctionalInterface
	public interface class_4306<T extends class_1297> {
		boolean test(class_1299<T> type, class_5425 world, class_3730 spawnReason, class_2338 pos, class_5819 random);
	}

	// Location
	public enum class_1319 {
		field_6317, // ON_GROUND
		field_19350 // NO_RESTRICTIONS
	}
}
