package com.example.returnbydeath;

import com.example.returnbydeath.mixin.EntityRemovedAccessor;
import com.example.returnbydeath.mixin.ServerEntityManagerAccessor;
import com.example.returnbydeath.mixin.ServerWorldEntityManagerAccessor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1267;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_1541;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.class_5483;
import net.minecraft.class_5575;
import net.minecraft.class_5579;
import net.minecraft.server.MinecraftServer;

public class WorldSnapshotManager {
	private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
	private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();

	private static class PendingEntityStabilization {
		final class_5321<class_1937> dimension;
		final UUID entityUuid;
		final class_243 originalVelocity;
		final boolean originalNoGravity;
		int remainingTicks;

		private PendingEntityStabilization(class_5321<class_1937> dimension, UUID entityUuid, class_243 originalVelocity, boolean originalNoGravity, int remainingTicks) {
			this.dimension = dimension;
			this.entityUuid = entityUuid;
			this.originalVelocity = originalVelocity;
			this.originalNoGravity = originalNoGravity;
			this.remainingTicks = remainingTicks;
		}
	}

	private void prepareEntityChunksForRestore(class_3218 world, DimensionSnapshot dimensionSnapshot) {
		Set<class_1923> chunkPositions = new HashSet<>();

		for (EntitySnapshot entitySnapshot : dimensionSnapshot.spawnedEntities.values()) {
			if (entitySnapshot.isValkyrienEntity()) {
				continue;
			}
			chunkPositions.add(entitySnapshot.chunkPos);
		}

		for (EntitySnapshot entitySnapshot : dimensionSnapshot.changedEntities.values()) {
			if (entitySnapshot.isValkyrienEntity()) {
				continue;
			}
			chunkPositions.add(entitySnapshot.chunkPos);
		}

		for (EntitySnapshot entitySnapshot : dimensionSnapshot.entities) {
			if (entitySnapshot.isValkyrienEntity()) {
				continue;
			}
			chunkPositions.add(entitySnapshot.chunkPos);
		}

		// When every snapshot is a Valkyrien entity, or there are none at all, nothing is loaded.
		if (chunkPositions.isEmpty()) {
			return;
		}

		for (class_1923 chunkPos : chunkPositions) {
			world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
		}
		// Chunk loads are requested before the entity data access and entity manager are pumped,
		// so entities in those chunks are present before any lookup by UUID.
		loadPendingEntityChunks(world);
	}

	private void loadPendingEntityChunks(class_3218 world) {
		class_5579<class_1297> entityManager = ((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager();
		ServerEntityManagerAccessor<class_1297> entityManagerAccessor = (ServerEntityManagerAccessor<class_1297>) entityManager;
		entityManagerAccessor.rollbackResurgence$getDataAccess().method_31758(false);
		entityManagerAccessor.rollbackResurgence$loadChunks();
	}

	private void saveEntityManager(class_3218 world) {
		((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager().method_31829();
	}

	private void discardEntity(class_3218 world, EntitySnapshot entitySnapshot) {
		loadEntityChunk(world, entitySnapshot);
		// When the lookup by UUID finds nothing, the entity's recorded chunk is scanned instead.
		// Players are never discarded.
		class_1297 entity = world.method_14190(entitySnapshot.uuid);
		if (entity == null) {
			entity = findLoadedEntityInChunk(world, entitySnapshot);
		}
		if (entity != null && !(entity instanceof class_3222)) {
			entity.method_31472();
		}
	}

	private class_1297 findLoadedEntityInChunk(class_3218 world, EntitySnapshot entitySnapshot) {
		class_1923 chunkPos = entitySnapshot.chunkPos;
		// The box covers the whole column of the chunk from the world's minimum to maximum build
		// height. The +1 on the max X/Z corners includes the last block column.
		class_238 chunkBox = new class_238(
			chunkPos.method_8326(),
			world.method_31607(),
			chunkPos.method_8328(),
			chunkPos.method_8327() + 1,
			world.method_31600(),
			chunkPos.method_8329() + 1
		);
		List<class_1297> entities = world.method_18023(
			class_5575.method_31795(class_1297.class),
			chunkBox,
			entity -> entitySnapshot.uuid.equals(entity.method_5667())
		);
		return entities.isEmpty() ? null : entities.get(0);
	}

	private void spawnEntitySnapshot(class_3218 world, EntitySnapshot entitySnapshot) {
		loadEntityChunk(world, entitySnapshot);
		// Works on a copy so the stored snapshot NBT is not changed by sanitizing.
		class_2487 entityNbt = entitySnapshot.nbt.method_10553();
		sanitizeLivingEntityNbt(entitySnapshot, entityNbt);
		class_1299.method_17842(entityNbt, world, entity -> {
			// Runtime state is restored only on the root entity whose UUID matches the snapshot.
			// Passengers are only revived.
			if (entity.method_5667().equals(entitySnapshot.uuid)) {
				entitySnapshot.restoreRuntime(world, entity);
			}
			// Clears the removed flag on the entity and all its passengers, so NBT that was
			// captured from a removed entity can still be added to the world.
			reviveRestoredEntityTree(entity);
			entity.method_22862();
			stabilizeRestoredTnt(world, entity);
			world.method_30736(entity);
			return entity;
		});
	}

	private void reviveRestoredEntityTree(class_1297 entity) {
		entity.method_24204().forEach(restoredEntity -> {
			if (restoredEntity.method_31481()) {
				((EntityRemovedAccessor) restoredEntity).rollbackResurgence$unsetRemoved();
			}
		});
	}

	// Holds grounded TNT in place for a couple of ticks, then restores its gravity and velocity
	private void stabilizeRestoredTnt(class_3218 world, class_1297 entity) {
		// Only TNT that is on the ground and still subject to gravity is held.
		if (!(entity instanceof class_1541) || !entity.method_24828() || entity.method_5740()) {
			return;
		}

		class_243 originalVelocity = entity.method_18798();
		// The recorded no-gravity flag is always false here, because the guard above returns early
		// for entities that already have no gravity.
		pendingEntityStabilizations.put(entity.method_5667(), new PendingEntityStabilization(world.method_27983(), entity.method_5667(), originalVelocity, entity.method_5740(), 2));
		entity.method_5875(true);
		// Only downward motion is zeroed. Horizontal velocity is kept, so the TNT does not sink
		// while gravity is off.
		if (originalVelocity.field_1351 < 0.0D) {
			entity.method_18800(originalVelocity.field_1352, 0.0D, originalVelocity.field_1350);
			entity.field_6007 = true;
		}
	}

	private void tickEntityStabilizations(MinecraftServer server) {
		// Iterates over a copy so entries can be removed from the concurrent map during the loop.
		// A record put with 2 remaining ticks is restored on the third call after it was added.
		List<PendingEntityStabilization> pendingStabilizations = new ArrayList<>(pendingEntityStabilizations.values());
		for (PendingEntityStabilization pendingStabilization : pendingStabilizations) {
			if (pendingStabilization.remainingTicks > 0) {
				pendingStabilization.remainingTicks--;
				continue;
			}

			// The two-argument remove succeeds only if the map still holds this exact record. If a
			// newer stabilization was put for the same UUID since the copy was taken, it is left
			// alone.
			if (!pendingEntityStabilizations.remove(pendingStabilization.entityUuid, pendingStabilization)) {
				continue;
			}

			class_3218 world = server.method_3847(pendingStabilization.dimension);
			if (world == null) {
				continue;
			}

			class_1297 entity = world.method_14190(pendingStabilization.entityUuid);
			if (entity == null || entity.method_31481()) {
				continue;
			}

			entity.method_5875(pendingStabilization.originalNoGravity);
			entity.method_18799(pendingStabilization.originalVelocity);
			entity.field_6007 = true;
		}
	}

	private void flushDirtyRuntimeSnapshots() {
		for (WorldContext context : worlds.values()) {
			context.flushDirtyRuntimeSnapshots();
		}
	}

	private void applyWitchFragranceAura(MinecraftServer server) {
		for (class_3222 player : server.method_3760().method_14571()) {
			class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
			if (fragrance == null) {
				continue;
			}

			// Layers are the amplifier plus 1, with a minimum of 1. Radius starts at 12 and grows
			// by 1 per extra layer. Hostile buffs start at 10 layers (amplifier 0) and are capped
			// at amplifier 49.
			int layers = Math.max(1, fragrance.method_5578() + 1);
			int radius = 12 + (layers - 1);
			int followRangeAmplifier = Math.max(0, radius - 1);
			int hostileBuffAmplifier = Math.min(layers / 10, 50) - 1;
			class_3218 world = player.method_51469();
			class_238 box = player.method_5829().method_1014(radius);
			List<class_1588> hostileEntities = world.method_18023(
				class_5575.method_31795(class_1588.class),
				box,
				hostileEntity -> hostileEntity.method_5805() && !hostileEntity.method_31481()
			);

			for (class_1588 hostileEntity : hostileEntities) {
				applyOrRefreshStatusEffect(hostileEntity, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT, followRangeAmplifier);
				if (hostileBuffAmplifier >= 0) {
					applyOrRefreshStatusEffect(hostileEntity, ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT, hostileBuffAmplifier);
					applyOrRefreshStatusEffect(hostileEntity, ReturnByDeathMod.WITCH_FRAGRANCE_RESISTANCE_EFFECT, hostileBuffAmplifier);
					applyOrRefreshStatusEffect(hostileEntity, ReturnByDeathMod.WITCH_FRAGRANCE_SPEED_EFFECT, hostileBuffAmplifier);
				}
			}
		}
	}

	private void tickWitchFragranceDaylightSpawns(MinecraftServer server) {
		for (class_3222 player : server.method_3760().method_14571()) {
			class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
			if (fragrance == null || player.method_7325()) {
				continue;
			}

			class_3218 world = player.method_51469();
			// Spawns only in a dimension that passes this check, while the world reports it is
			// day, when difficulty is not the excluded one, and while the game rule is enabled.
			if (!world.method_8597().comp_642() || !world.method_8530() || world.method_8407() == class_1267.field_5801 || !world.method_8450().method_8355(class_1928.field_19390)) {
				continue;
			}

			class_238 spawnBox = new class_238(
				player.method_23317() - 50.0,
				player.method_23318() - 50.0,
				player.method_23321() - 50.0,
				player.method_23317() + 50.0,
				player.method_23318() + 50.0,
				player.method_23321() + 50.0
			);
			int nearbyHostiles = world.method_18023(
				class_5575.method_31795(class_1588.class),
				spawnBox,
				hostileEntity -> hostileEntity.method_5805() && !hostileEntity.method_31481()
			).size();

			// Skips spawning once 16 or more hostiles are already inside the 100-block cube.
			if (nearbyHostiles >= 16) {
				continue;
			}

			class_2338 spawnPos = findWitchFragranceDaylightSpawnPos(player);
			if (spawnPos == null) {
				continue;
			}

			spawnWitchFragranceDaylightMonster(world, spawnPos);
		}
	}

	private void spawnWitchFragranceDaylightMonster(class_3218 world, class_2338 pos) {
		class_5483.class_1964 spawnEntry = ((class_1959) world.method_23753(pos).comp_349()).method_30966()
			.method_31004(class_1311.field_6302)
			.method_34992(world.method_8409())
			.orElse(null);
		if (spawnEntry == null || spawnEntry.field_9389.method_5891() != class_1311.field_6302) {
			return;
		}

		int groupSize = spawnEntry.field_9388;
		// The group size is chosen uniformly between the entry's minimum and maximum, inclusive.
		if (spawnEntry.field_9387 > spawnEntry.field_9388) {
			groupSize += world.method_8409().method_43048(spawnEntry.field_9387 - spawnEntry.field_9388 + 1);
		}

		class_1315 entityData = null;
		class_2338.class_2339 mutable = pos.method_25503();
		for (int i = 0; i < groupSize; i++) {
			if (i > 0) {
				// Group members after the first are placed up to 8 blocks away in X and Z, with a
				// triangular spread, at the anchor's Y level.
				mutable.method_10103(
					pos.method_10263() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9),
					pos.method_10264(),
					pos.method_10260() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9)
				);
			}

			String invalidReason = getInvalidWitchFragranceDaylightSpawnReason(world, mutable, spawnEntry.field_9389);
			if (invalidReason != null) {
				continue;
			}

			class_1297 entity = spawnEntry.field_9389.method_5883(world);
			if (!(entity instanceof class_1308 mobEntity)) {
				continue;
			}

			mobEntity.method_5808(mutable.method_10263() + 0.5, mutable.method_10264(), mutable.method_10260() + 0.5, world.method_8409().method_43057() * 360.0F, 0.0F);
			// This is always true, because the entry was already checked to be of that spawn group
			// above. The natural spawn check is therefore always skipped.
			boolean skipNaturalInstanceCheck = spawnEntry.field_9389.method_5891() == class_1311.field_6302;
			boolean canSpawnWorldAccess = skipNaturalInstanceCheck || mobEntity.method_5979(world, class_3730.field_16459);
			boolean canSpawnWorldView = mobEntity.method_5957(world);
			if (canSpawnWorldAccess && canSpawnWorldView) {
				// The returned entity data is passed on to the next member, so the group shares
				// initialization data.
				entityData = mobEntity.method_5943(world, world.method_8404(mutable), class_3730.field_16459, entityData, null);
				world.method_30771(mobEntity);
			}
		}
	}

	private String getInvalidWitchFragranceDaylightSpawnReason(class_3218 world, class_2338 pos, class_1299<?> type) {
		if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
			return "world_border";
		}

		class_3222 closestPlayer = (class_3222) world.method_18459(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, -1.0, false);
		if (closestPlayer == null) {
			return "no_closest_player";
		}

		double closestPlayerDistance = closestPlayer.method_5649(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
		// 576 is 24 squared, so positions within 24 blocks of the nearest player are rejected.
		if (closestPlayerDistance <= 576.0) {
			return "too_close_to_player distanceSq=" + closestPlayerDistance;
		}

		// Rejects positions within 24 blocks of the world spawn point.
		if (world.method_43126().method_19769(class_243.method_24953(pos), 24.0)) {
			return "too_close_to_world_spawn";
		}

		if (!class_1948.method_8660(class_1317.method_6159(type), world, pos, type)) {
			return "spawn_location_blocked location=" + class_1317.method_6159(type);
		}

		if (type.method_5891() == class_1311.field_6302) {
			// Uses the hostile predicate rather than the general spawn restriction, so the
			// daylight check of that restriction is avoided.
			if (!canHostileSpawnIgnoringDaylight(type, world, pos)) {
				return "hostile_spawn_predicate_failed";
			}
		} else if (!class_1317.method_20638(type, world, class_3730.field_16459, pos, world.method_8409())) {
			return "spawn_restriction_failed";
		}

		if (!world.method_18026(type.method_17683(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5))) {
			return "space_not_empty";
		}

		// Returns null when the position is valid. Otherwise it returns a reason string.
		return null;
	}

	private boolean canHostileSpawnIgnoringDaylight(class_1299<?> type, class_3218 world, class_2338 pos) {
		return class_1588.method_20681(type, world, class_3730.field_16459, pos, world.method_8409());
	}

	private class_2338 findWitchFragranceDaylightSpawnPos(class_3222 player) {
		class_3218 world = player.method_51469();
		class_2338 playerPos = player.method_24515();
		// Makes at most 4 random tries within ±50 blocks in X and Z, at the top block height.
		// Returns null if every try fails.
		for (int attempt = 0; attempt < 4; attempt++) {
			int x = playerPos.method_10263() + world.method_8409().method_43048(101) - 50;
			int z = playerPos.method_10260() + world.method_8409().method_43048(101) - 50;
			int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
			class_2338 pos = new class_2338(x, y, z);
			if (!this.isWithinWitchFragranceSpawnRange(player, (double) x + 0.5, (double) y + 0.5, (double) z + 0.5)) {
				continue;
			}
			if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
				continue;
			}

			class_3222 closestPlayer = (class_3222) world.method_18459((double) x + 0.5, y, (double) z + 0.5, -1.0, false);
			if (closestPlayer == null) {
				continue;
			}
			double closestPlayerDistance = closestPlayer.method_5649((double) x + 0.5, y, (double) z + 0.5);
			if (closestPlayerDistance <= 576.0) {
				continue;
			}

			return pos;
		}
		return null;
	}

	public boolean shouldAllowWitchFragranceDaylightHostileSpawn(class_5425 world, class_2338 pos) {
		class_3218 serverWorld = world.method_8410();
		return serverWorld.method_8597().comp_642() && serverWorld.method_8530() && this.isWithinWitchFragranceSpawnRange(serverWorld, pos);
	}

	public boolean isWithinWitchFragranceSpawnRange(class_5425 world, class_2338 pos) {
		return this.isWithinWitchFragranceSpawnRange(world.method_8410(), pos);
	}

	public boolean isWithinWitchFragranceSpawnRange(class_1937 world, class_2338 pos) {
		if (world instanceof class_3218 serverWorld) {
			return this.isWithinWitchFragranceSpawnRange(serverWorld, pos);
		}
		return false;
	}

	public boolean isWithinWitchFragranceSpawnRange(class_3218 world, class_2338 pos) {
		double x = (double) pos.method_10263() + 0.5;
		double y = (double) pos.method_10264() + 0.5;
		double z = (double) pos.method_10260() + 0.5;
		for (class_3222 player : world.method_18456()) {
			if (this.isWithinWitchFragranceSpawnRange(player, x, y, z)) {
				return true;
			}
		}
		return false;
	}

	public boolean doesChunkIntersectWitchFragranceSpawnRange(class_3218 world, class_1923 chunkPos) {
		return this.getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos) > 0;
	}

	public int getWitchFragranceNightSpawnExtraPassTenths(class_3218 world, class_1923 chunkPos) {
		int layers = this.getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos);
		if (layers <= 0) {
			return 0;
		}

		// Layers below 20 give no bonus. For example, 35 layers gives 35/10 - 1 = 2, so the method
		// returns 12 tenths.
		int bonusTenths = Math.max(0, layers / 10 - 1);
		return 10 + bonusTenths;
	}

	/**
	 * Returns the highest fragrance layer count among carriers whose 50-block reach overlaps the
	 * chunk's X/Z bounds, or 0 when none do. Height is ignored here, unlike the cube test used for
	 * single positions.
	 */
	private int getMaxWitchFragranceLayersIntersectingChunk(class_3218 world, class_1923 chunkPos) {
		int minX = chunkPos.method_8326();
		int maxX = chunkPos.method_8327();
		int minZ = chunkPos.method_8328();
		int maxZ = chunkPos.method_8329();
		int maxLayers = 0;
		for (class_3222 player : world.method_18456()) {
			class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
			if (fragrance == null) {
				continue;
			}
			double playerX = player.method_23317();
			double playerZ = player.method_23321();
			if (playerX + 50.0 < minX
				|| playerX - 50.0 > maxX
				|| playerZ + 50.0 < minZ
				|| playerZ - 50.0 > maxZ) {
				continue;
			}
			maxLayers = Math.max(maxLayers, fragrance.method_5578() + 1);
		}
		return maxLayers;
	}

	private boolean isWithinWitchFragranceSpawnRange(class_3222 player, double x, double y, double z) {
		// Returns false when the player lacks the fragrance effect, so only players carrying it
		// define a spawn range. The range is a cube with a half-width of 50 blocks on each axis,
		// measured from the player's position to the block centre.
		if (player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT) == null) {
			return false;
		}
		return Math.abs(player.method_23317() - x) <= 50.0
			&& Math.abs(player.method_23318() - y) <= 50.0
			&& Math.abs(player.method_23321() - z) <= 50.0;
	}

	private void applyOrRefreshStatusEffect(class_1309 entity, class_1291 effect, int amplifier) {
		class_1293 currentEffect = entity.method_6112(effect);
		if (currentEffect != null && currentEffect.method_5578() > amplifier) {
			return;
		}
		if (currentEffect != null && currentEffect.method_5578() == amplifier && currentEffect.method_5584() > 40) {
			return;
		}
		// Refreshes the effect for 60 ticks, with hidden particles and icon. This happens only
		// when the effect is missing, weaker, or at the same amplifier with 40 or fewer ticks
		// left. A stronger effect is never downgraded.
		entity.method_6092(new class_1293(effect, 60, amplifier, false, false, false));
	}

	private void sanitizeLivingEntityNbt(EntitySnapshot entitySnapshot, class_2487 nbt) {
		if (!entitySnapshot.livingEntity) {
			return;
		}

		nbt.method_10575("DeathTime", (short) 0);
		nbt.method_10575("HurtTime", (short) 0);
		// A missing Health tag is left absent. A zero or negative value is raised to 1 so the
		// restored entity is not immediately dead.
		if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
			nbt.method_10548("Health", 1.0F);
		}
	}

	private void loadEntityChunk(class_3218 world, EntitySnapshot entitySnapshot) {
		world.method_8497(entitySnapshot.chunkPos.field_9181, entitySnapshot.chunkPos.field_9180);
	}
}
