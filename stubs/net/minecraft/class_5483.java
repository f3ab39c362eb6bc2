// Stand-in for Minecraft's SpawnSettings (class_5483): a biome's weighted spawn entries per spawn group.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_5483 {
	private final Map<class_1311, class_6012<class_1964>> spawners;

	private class_5483(Map<class_1311, class_6012<class_1964>> spawners) {
		this.spawners = spawners;
	}

	public class_6012<class_1964> method_31004(class_1311 group) {
		class_6012<class_1964> pool = this.spawners.get(group);
		return pool == null ? class_6012.empty() : pool;
	}

	public static class class_1964 {
		public final class_1299<?> field_9389;
		public final int field_9388;
		public final int field_9387;
		public final int weight;

		public class_1964(class_1299<?> type, int weight, int minGroupSize, int maxGroupSize) {
			// The type is kept as given; vanilla's SpawnEntry replaces a type whose spawn group is
			// MISC with the pig.
			this.field_9389 = type;
			this.weight = weight;
			this.field_9388 = minGroupSize;
			this.field_9387 = maxGroupSize;
		}
	}

	public static class Builder {
		private final Map<class_1311, List<class_1964>> spawners = new HashMap<>();

		public Builder spawn(class_1311 group, class_1964 entry) {
			this.spawners.computeIfAbsent(group, g -> new ArrayList<>()).add(entry);
			return this;
		}

		public class_5483 build() {
			Map<class_1311, class_6012<class_1964>> pools = new HashMap<>();
			this.spawners.forEach((group, list) -> pools.put(group, class_6012.of(list, e -> e.weight)));
			return new class_5483(pools);
		}
	}
}
