// Stand-in for Minecraft's SpawnHelper (class_1948): natural mob spawning, one pass per spawn group and chunk.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1948 {
	// CHUNK_AREA: (8 * 2 + 1)^2 chunks around a player
	private static final int CHUNK_AREA = 289;
	private static final class_1311[] SPAWNABLE_GROUPS = java.util.Arrays.stream(class_1311.values())
			.filter(group -> group != class_1311.field_17715).toArray(class_1311[]::new);

	private class_1948() {
	}

	// setupSpawn: counts the mobs per spawn group
	public static class_5262 method_27815(int spawningChunkCount, Iterable<class_1297> entities) {
		Map<class_1311, Integer> counts = new HashMap<>();
		for (class_1297 entity : entities) {
			// Vanilla leaves persistent mobs out, so in this stub they also count toward the caps.
			if (entity instanceof class_1308 && !entity.method_31481()) {
				class_1311 group = entity.method_5864().method_5891();
				if (group != class_1311.field_17715) {
					counts.merge(group, 1, Integer::sum);
				}
			}
		}
		return new class_5262(spawningChunkCount, counts);
	}

	// spawn
	public static void method_27821(class_3218 world, class_2818 chunk, class_5262 info, boolean spawnAnimals, boolean spawnMonsters, boolean rareSpawn) {
		for (class_1311 group : SPAWNABLE_GROUPS) {
			if ((spawnAnimals || !group.method_6135()) && (spawnMonsters || group.method_6135()) && (rareSpawn || !group.method_6136())
					&& info.method_27826(group, chunk.method_12004())) {
				method_8663(group, world, chunk, info::method_27824, info::method_27825);
			}
		}
	}

	// spawnEntitiesInChunk: one pass from a random surface position of the chunk
	public static void method_8663(class_1311 group, class_3218 world, class_2818 chunk, class_5261 checker, class_5259 runner) {
		world.spawnPasses.merge(group, 1, Integer::sum);
		class_5819 random = world.method_8409();
		int x = chunk.method_12004().method_8326() + random.method_43048(16);
		int z = chunk.method_12004().method_8328() + random.method_43048(16);
		// Vanilla picks a random height between the world's bottom and this surface, not the
		// surface itself.
		int y = chunk.getTopY(x, z);
		if (y < world.method_31607() + 1 || y >= world.method_31600()) {
			return;
		}
		class_2338 start = new class_2338(x, y, z);
		int spawnedInChunk = 0;
		for (int pack = 0; pack < 3; pack++) {
			int px = start.method_10263();
			int pz = start.method_10260();
			class_5483.class_1964 entry = null;
			int groupSize = 0;
			int spawnedInPack = 0;
			int tries = (int) Math.ceil(random.method_43057() * 4.0F);
			for (int t = 0; t < tries; t++) {
				px += random.method_43048(6) - random.method_43048(6);
				pz += random.method_43048(6) - random.method_43048(6);
				class_2338 pos = new class_2338(px, y, pz);
				double cx = px + 0.5, cz = pz + 0.5;
				class_1657 player = world.method_18459(cx, y, cz, -1.0, false);
				if (player == null) {
					continue;
				}
				double distance = player.method_5649(cx, y, cz);
				if (!isAcceptableSpawnPosition(world, chunk, pos, distance)) {
					continue;
				}
				if (entry == null) {
					entry = world.method_23753(pos).comp_349().method_30966().method_31004(group).method_34992(random).orElse(null);
					if (entry == null) {
						break;
					}
					groupSize = entry.field_9388 + random.method_43048(1 + entry.field_9387 - entry.field_9388);
				}
				if (!canSpawn(world, group, entry, pos, distance) || !checker.test(entry.field_9389, pos, chunk)) {
					continue;
				}
				class_1297 created = entry.field_9389.method_5883(world);
				if (!(created instanceof class_1308 mob)) {
					return;
				}
				mob.method_5808(cx, y, cz, random.method_43057() * 360.0F, 0.0F);
				if (mob.method_5979(world, class_3730.field_16459) && mob.method_5957(world)) {
					// Vanilla passes the data returned for one mob into the next of the pack; here
					// each gets null.
					mob.method_5943(world, world.method_8404(mob.method_24515()), class_3730.field_16459, null, null);
					spawnedInChunk++;
					spawnedInPack++;
					world.method_30771(mob);
					runner.run(mob, chunk);
					// getLimitPerChunk: 4 for the mobs of the stand-in
					if (spawnedInChunk >= 4) {
						return;
					}
					if (spawnedInPack >= groupSize) {
						break;
					}
				}
			}
		}
	}

	// isAcceptableSpawnPosition: more than 24 blocks from the player and from the world spawn, inside this chunk
	private static boolean isAcceptableSpawnPosition(class_3218 world, class_2791 chunk, class_2338 pos, double squaredDistance) {
		if (squaredDistance <= 576.0) {
			return false;
		}
		if (world.method_43126().method_19769(new class_243(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5), 24.0)) {
			return false;
		}
		// Vanilla also accepts positions in other chunks that the world ticks; here only this
		// chunk's positions pass.
		return new class_1923(pos).equals(chunk.method_12004());
	}

	private static boolean canSpawn(class_3218 world, class_1311 group, class_5483.class_1964 entry, class_2338 pos, double squaredDistance) {
		class_1299<?> type = entry.field_9389;
		if (type.method_5891() == class_1311.field_17715) {
			return false;
		}
		// Vanilla also refuses types beyond their despawn range from the player and entries the
		// position no longer lists; this stub skips both.
		class_1317.class_1319 location = class_1317.method_6159(type);
		if (!method_8660(location, world, pos, type)) {
			return false;
		}
		if (!class_1317.method_20638(type, world, class_3730.field_16459, pos, world.method_8409())) {
			return false;
		}
		return world.method_18026(type.method_17683(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5));
	}

	// canSpawn(location, world, pos, type): on the ground = solid block below, two free blocks; no fluids in the stand-in
	public static boolean method_8660(class_1317.class_1319 location, class_4538 world, class_2338 pos, class_1299<?> type) {
		if (location == class_1317.class_1319.field_19350) {
			return true;
		}
		if (type == null || !world.method_8621().method_11952(pos)) {
			return false;
		}
		if (location != class_1317.class_1319.field_6317) {
			return false;
		}
		class_2338 down = pos.method_10074();
		class_2338 up = pos.method_10084();
		return world.method_8320(down).method_26212(world, down)
				&& !world.method_8320(pos).method_26212(world, pos)
				&& !world.method_8320(up).method_26212(world, up);
	}

	@FunctionalInterface
	public interface class_5259 {
		void run(class_1308 mob, class_2791 chunk);
	}

	@FunctionalInterface
	public interface class_5261 {
		boolean test(class_1299<?> type, class_2338 pos, class_2791 chunk);
	}

	// Info: spawning chunk count and mob counts per group
	public static class class_5262 {
		private final int spawningChunkCount;
		private final Map<class_1311, Integer> groupToCount;

		class_5262(int spawningChunkCount, Map<class_1311, Integer> groupToCount) {
			this.spawningChunkCount = spawningChunkCount;
			this.groupToCount = groupToCount;
		}

		// test: the stand-in's biomes set no spawn costs, so density never refuses
		private boolean method_27824(class_1299<?> type, class_2338 pos, class_2791 chunk) {
			return true;
		}

		// run: counts the spawned mob
		private void method_27825(class_1308 mob, class_2791 chunk) {
			this.groupToCount.merge(mob.method_5864().method_5891(), 1, Integer::sum);
		}

		// isBelowCap: group capacity x spawning chunks / 289
		private boolean method_27826(class_1311 group, class_1923 chunkPos) {
			int cap = group.method_6134() * this.spawningChunkCount / CHUNK_AREA;
			// Vanilla also asks the per-player density capper, so chunkPos goes unused in this
			// stub.
			return this.groupToCount.getOrDefault(group, 0) < cap;
		}
	}
}
