package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    private long serverTicks = 0L;
    private static volatile boolean valkyrienSkiesFailureLogged;
    private static volatile boolean valkyrienSkiesTeleportFailureLogged;
    private static volatile boolean valkyrienSkiesShipyardFailureLogged;
    private static volatile boolean eurekaShipControlFailureLogged;
    private static volatile boolean eurekaMountedPlayerRepairFailureLogged;
    private static Method valkyrienIsBlockInShipyardMethod;
    private static Method valkyrienIsChunkInShipyardMethod;
    private static Method valkyrienGetLoadedShipManagingPosMethod;

    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return this.directory;
        }
    }

    private static class PendingWorldSnapshotSave {
        final UUID playerUuid;
        final WorldContext context;
        final long dueTick;

        private PendingWorldSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
            this.playerUuid = playerUuid;
            this.context = context;
            this.dueTick = dueTick;
        }
    }

    private static class PendingPlayerSnapshotSave {
        final UUID playerUuid;
        final WorldContext context;
        final long dueTick;

        private PendingPlayerSnapshotSave(UUID playerUuid, WorldContext context, long dueTick) {
            this.playerUuid = playerUuid;
            this.context = context;
            this.dueTick = dueTick;
        }
    }

    private static Method getValkyrienLoadedShipManagingPosMethod() throws ReflectiveOperationException {
        if (valkyrienGetLoadedShipManagingPosMethod != null) {
            return valkyrienGetLoadedShipManagingPosMethod;
        }
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        // The signature differs between Valkyrien Skies versions, so try each known variant.
        try {
            valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos",
                    class_1937.class, class_2382.class);
        } catch (NoSuchMethodException ignored) {
            try {
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos",
                        class_3218.class, class_2382.class);
            } catch (NoSuchMethodException ignoredAgain) {
                valkyrienGetLoadedShipManagingPosMethod = vsGameUtilsClass.getMethod("getLoadedShipManagingPos",
                        class_1937.class, class_2338.class);
            }
        }
        return valkyrienGetLoadedShipManagingPosMethod;
    }

    private static void logValkyrienSkiesFailure(String message, Throwable exception) {
        // Each failure kind is logged once per process. Later failures of that kind are silent.
        if (valkyrienSkiesFailureLogged) {
            return;
        }
        valkyrienSkiesFailureLogged = true;
        LOGGER.warn("{}; VS ship positions will fall back to live data", message, exception);
    }

    private static void logValkyrienSkiesTeleportFailure(Throwable exception) {
        if (valkyrienSkiesTeleportFailureLogged) {
            return;
        }
        valkyrienSkiesTeleportFailureLogged = true;
        LOGGER.warn("Failed to teleport Valkyrien Skies ship via VS API; falling back to direct transform restore",
                exception);
    }

    private static void logEurekaShipControlFailure(Throwable exception) {
        if (eurekaShipControlFailureLogged) {
            return;
        }
        eurekaShipControlFailureLogged = true;
        LOGGER.warn("Failed to neutralize Valkyrien Skies/Eureka ship controls before rollback; moving ships may drift during restore",
                exception);
    }

    private static void logEurekaMountedPlayerRepairFailure(Throwable exception) {
        if (eurekaMountedPlayerRepairFailureLogged) {
            return;
        }
        eurekaMountedPlayerRepairFailureLogged = true;
        LOGGER.warn("Failed to repair Eureka mounted player controls; reloaded helm seats may remain non-drivable",
                exception);
    }

    private static boolean isValkyrienShipyardBlock(class_3218 world, class_2338 pos) {
        // Returns false whenever Valkyrien Skies is absent or the reflective call fails, so those
        // blocks are treated as ordinary ones.
        if (FabricLoader.getInstance().isModLoaded("valkyrienskies") && world != null && pos != null) {
            try {
                return Boolean.TRUE.equals(getValkyrienIsBlockInShipyardMethod().invoke(null, world, pos));
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesShipyardFailure(exception);
                return false;
            }
        }
        return false;
    }

    private static boolean isValkyrienShipyardChunk(class_3218 world, int chunkX, int chunkZ) {
        if (FabricLoader.getInstance().isModLoaded("valkyrienskies") && world != null) {
            try {
                return Boolean.TRUE.equals(getValkyrienIsChunkInShipyardMethod().invoke(null, world, chunkX, chunkZ));
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesShipyardFailure(exception);
                return false;
            }
        }
        return false;
    }

    private static Method getValkyrienIsBlockInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsBlockInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            valkyrienIsBlockInShipyardMethod = vsGameUtilsClass.getMethod("isBlockInShipyard", class_1937.class,
                    class_2338.class);
        }
        return valkyrienIsBlockInShipyardMethod;
    }

    private static Method getValkyrienIsChunkInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsChunkInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            valkyrienIsChunkInShipyardMethod = vsGameUtilsClass.getMethod("isChunkInShipyard", class_1937.class,
                    int.class, int.class);
        }
        return valkyrienIsChunkInShipyardMethod;
    }

    private static void logValkyrienSkiesShipyardFailure(Throwable exception) {
        if (valkyrienSkiesShipyardFailureLogged) {
            return;
        }
        valkyrienSkiesShipyardFailureLogged = true;
        LOGGER.warn("Failed to query Valkyrien Skies shipyard state; VS shipyard blocks may be handled as normal blocks",
                exception);
    }

    /**
     * Only one world save can be pending at a time; a new call replaces any earlier one.
     */
    private void scheduleWorldSnapshotSave(class_3222 player, WorldContext context, int minDelayTicks,
            int maxDelayTicks) {
        int delayTicks = randomDelayTicks(minDelayTicks, maxDelayTicks);
        pendingWorldSnapshotSave = new PendingWorldSnapshotSave(player.method_5667(), context, serverTicks + delayTicks);
        // A full world snapshot also records player data, so pending player-only saves are redundant.
        pendingPlayerSnapshotSaves.clear();
    }

    private void schedulePlayerSnapshotSave(class_3222 player, WorldContext context, int minDelayTicks,
            int maxDelayTicks) {
        int delayTicks = randomDelayTicks(minDelayTicks, maxDelayTicks);
        pendingPlayerSnapshotSaves.put(player.method_5667(),
                new PendingPlayerSnapshotSave(player.method_5667(), context, serverTicks + delayTicks));
    }

    private int randomDelayTicks(int minDelayTicks, int maxDelayTicks) {
        // The upper bound is inclusive, e.g. a min of 20 and a max of 40 gives 20 to 40 ticks. A
        // min greater than the max throws.
        return ThreadLocalRandom.current().nextInt(minDelayTicks, maxDelayTicks + 1);
    }

    private void tickPendingSnapshotSaves(MinecraftServer server) {
        // The world save runs first. If it is still pending, tickPlayerSnapshotSaves does nothing
        // this tick.
        tickWorldSnapshotSave(server);
        tickPlayerSnapshotSaves(server);
    }

    private void tickWorldSnapshotSave(MinecraftServer server) {
        PendingWorldSnapshotSave pendingSave = pendingWorldSnapshotSave;
        if (pendingSave != null && serverTicks >= pendingSave.dueTick) {
            // A world save waits at least 100 ticks after the last completed scheduled world save,
            // and never overlaps a capture already running.
            if (serverTicks - lastPostRollbackAutoSaveCompletedTick >= 100L
                    && !pendingSave.context.snapshotInProgress.get()) {
                class_3222 player = getSnapshotAnchorPlayer(server, pendingSave.playerUuid);
                if (player == null) {
                    // With no player online, the save stays pending and is retried on the next
                    // tick.
                    return;
                }
                // The pending save is cleared before the async capture starts, so later ticks
                // cannot start it a second time.
                pendingWorldSnapshotSave = null;
                captureSnapshot(player, SnapshotSlot.LATEST, true)
                        .whenComplete((unused, throwable) -> server.execute(() -> {
                    if (throwable != null) {
                        LOGGER.error("Scheduled world snapshot failed for player {}", player.method_5477().getString(),
                                throwable);
                        return;
                    }
                    lastPostRollbackAutoSaveCompletedTick = serverTicks;
                }));
            }
        }
    }

    private void tickPlayerSnapshotSaves(MinecraftServer server) {
        if (!pendingPlayerSnapshotSaves.isEmpty() && pendingWorldSnapshotSave == null) {
            // Iterates over a copy because entries are removed while looping.
            for (PendingPlayerSnapshotSave pendingSave : new ArrayList<>(pendingPlayerSnapshotSaves.values())) {
                if (serverTicks >= pendingSave.dueTick && !pendingSave.context.snapshotInProgress.get()) {
                    class_3222 player = server.method_3760().method_14602(pendingSave.playerUuid);
                    // The entry is removed even when the player is offline, so the save is dropped
                    // rather than retried.
                    pendingPlayerSnapshotSaves.remove(pendingSave.playerUuid);
                    if (player == null) {
                        continue;
                    }
                    capturePlayerDataSnapshot(player, pendingSave.context);
                }
            }
        }
    }

    private class_3222 getSnapshotAnchorPlayer(MinecraftServer server, UUID preferredPlayerUuid) {
        class_3222 player = server.method_3760().method_14602(preferredPlayerUuid);
        if (player != null) {
            return player;
        }
        // Fall back to any online player when the preferred one has left.
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    private void capturePlayerDataSnapshot(class_3222 player, WorldContext context) {
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            context.loadRuntimeSnapshots();
            snapshot = context.getActiveRuntimeSnapshot();
        }
        // Player data is never recorded into a snapshot that is being restored.
        if (snapshot != null && !snapshot.restoring) {
            snapshot.recordPlayer(player);
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);
        }
    }

    private void restoreBlocks(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            // Restore in reverse recording order.
            List<Map.Entry<class_2338, BlockSnapshot>> entries = new ArrayList<>(dimensionSnapshot.changedBlocks.entrySet());
            // Undo changes newest-first: when one position was recorded more than once, the
            // earliest recorded state is written last and wins. Relies on changedBlocks keeping
            // insertion order.
            Collections.reverse(entries);
            for (Map.Entry<class_2338, BlockSnapshot> entry : entries) {
                class_2338 pos = entry.getKey();
                BlockSnapshot blockSnapshot = entry.getValue();
                // Flag value 51 is passed straight to the world setter. Its block entity is
                // restored right after, from the same snapshot entry.
                world.method_8652(pos, blockSnapshot.state, 51);
                restoreBlockEntity(world, pos, blockSnapshot.state, blockSnapshot.blockEntityNbt);
            }
        }
    }

    private void restoreBlockEntities(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.changedBlockEntities.values()) {
                // A position that also has a full blockEntities entry is skipped here. The second
                // loop restores that position from the full entry.
                if (dimensionSnapshot.blockEntities.containsKey(blockEntitySnapshot.pos)) {
                    continue;
                }
                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }
            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.blockEntities.values()) {
                // Valkyrien Skies shipyard positions are left alone in the full pass, so ship
                // block entities keep their live state. The changed-block-entity pass above does
                // not make this check.
                if (isValkyrienShipyardBlock(world, blockEntitySnapshot.pos)) {
                    continue;
                }
                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }
        }
    }

    private void restoreBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2487 nbt) {
        // A null nbt means the position had no block entity when it was recorded. Any current one
        // is removed, and neighbours are still notified.
        if (nbt == null) {
            world.method_8544(pos);
            notifyRestoredBlockEntity(world, pos, state, null);
            return;
        }
        class_2586 currentBlockEntity = world.method_8321(pos);
        // Create belts get their state written into the live block entity instead of being
        // replaced. When this returns true, the generic recreate path below is skipped.
        if (restoreCreateBeltBlockEntity(currentBlockEntity, nbt)) {
            return;
        }
        // A copy of the nbt is passed, so the stored snapshot tag is not changed by loading. A
        // null result leaves the position without a new block entity and sends no notification.
        class_2586 blockEntity = class_2586.method_11005(pos, state, nbt.method_10553());
        if (blockEntity != null) {
            blockEntity.method_31662(world);
            world.method_8438(blockEntity);
            blockEntity.method_5431();
            notifyRestoredBlockEntity(world, pos, state, blockEntity);
        }
    }

    private boolean restoreCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        if (blockEntity != null && "com.simibubi.create.content.kinetics.belt.BeltBlockEntity"
                .equals(blockEntity.getClass().getName())) {
            // A length, index or controller mismatch means the belt chain layout changed. The
            // whole entity must be re-read; reloading only the inventory would leave it
            // inconsistent with its chain.
            if (requiresFullCreateBeltBlockEntityRestore(blockEntity, nbt)) {
                return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
            }
            // If there is no compound Inventory tag, there is nothing to reload. The live belt is
            // kept, and true still suppresses the generic path.
            if (!nbt.method_10573("Inventory", 10)) {
                return true;
            }
            try {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                if (inventory == null) {
                    return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
                }
                class_2487 inventoryNbt = nbt.method_10562("Inventory").method_10553();
                Method readMethod = inventory.getClass().getMethod("read", class_2487.class);
                readMethod.invoke(inventory, inventoryNbt);
                clearCreateBeltInventoryTransientState(inventory, inventoryNbt);
                blockEntity.method_5431();
                invokeNoArgIfPresent(blockEntity, "sendData");
                return true;
            } catch (Exception exception) {
                LOGGER.debug("Failed to restore Create belt inventory at {}", blockEntity.method_11016(), exception);
                return true;
            }
        }
        return false;
    }

    private boolean requiresFullCreateBeltBlockEntityRestore(class_2586 blockEntity, class_2487 nbt) {
        try {
            int currentLength = getIntField(blockEntity, "beltLength");
            int currentIndex = getIntField(blockEntity, "index");
            boolean currentController = Boolean.TRUE.equals(blockEntity.getClass().getMethod("isController")
                    .invoke(blockEntity));
            return currentLength != nbt.method_10550("Length") || currentIndex != nbt.method_10550("Index")
                    || currentController != nbt.method_10577("IsController");
        } catch (Exception exception) {
            LOGGER.debug("Failed to compare Create belt structure at {}", blockEntity.method_11016(), exception);
            // If the comparison fails, the structure is treated as matching, so only the cheaper
            // inventory-only restore is attempted.
            return false;
        }
    }

    private boolean restoreFullCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        try {
            Method readMethod = blockEntity.getClass()
                    .getDeclaredMethod("read", class_2487.class, boolean.class);
            readMethod.setAccessible(true);
            // The false argument is passed unchanged to Create's non-public read(tag, boolean). A
            // copy of the tag is passed so the snapshot stays unmodified.
            readMethod.invoke(blockEntity, nbt.method_10553(), false);
            if (nbt.method_10573("Inventory", 10)) {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                if (inventory != null) {
                    clearCreateBeltInventoryTransientState(inventory, nbt.method_10562("Inventory"));
                }
            }
            blockEntity.method_5431();
            invokeNoArgIfPresent(blockEntity, "sendData");
        } catch (Exception exception) {
            LOGGER.debug("Failed to restore full Create belt block entity at {}", blockEntity.method_11016(), exception);
        }
        // Returns true even after a failure, so the caller never falls through to generic
        // recreation of a belt.
        return true;
    }

    private int getIntField(Object target, String fieldName) throws ReflectiveOperationException {
        // getField resolves only public fields, including inherited ones. A non-public beltLength
        // or index throws, and that counts as "no full restore needed".
        Field field = target.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.getInt(target);
    }

    private void clearCreateBeltInventoryTransientState(Object inventory, class_2487 inventoryNbt)
            throws ReflectiveOperationException {
        // The pending insert and remove lists are cleared so that in-flight item moves from the
        // live belt are not applied on top of the restored inventory.
        clearListFieldIfPresent(inventory, "toInsert");
        clearListFieldIfPresent(inventory, "toRemove");
        // The cached client item is cleared only when the snapshot had no compound LazyItem tag.
        // Otherwise the value read from the tag is kept.
        if (!inventoryNbt.method_10573("LazyItem", 10)) {
            setCreateBeltFieldIfPresent(inventory, "lazyClientItem", null);
        }
    }

    private void clearListFieldIfPresent(Object target, String fieldName) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, not its superclasses. Fields
        // declared higher up are silently treated as absent.
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        Object value = field.get(target);
        if (value instanceof List<?> list) {
            list.clear();
        }
    }

    private void setCreateBeltFieldIfPresent(Object target, String fieldName, Object value)
            throws ReflectiveOperationException {
        Field field = getDeclaredFieldIfPresent(target.getClass(), fieldName);
        if (field == null) {
            return;
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    private Field getDeclaredFieldIfPresent(Class<?> targetClass, String fieldName) throws SecurityException {
        try {
            return targetClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    private void notifyRestoredBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        // Old and new state are passed as the same value with flag 3, only to trigger a block
        // update and client sync for the restored position.
        world.method_8413(pos, state, state, 3);
        // Prefer a modded "notifyUpdate" hook and fall back to "sendData" when it is absent or fails.
        if (blockEntity != null && !invokeNoArgIfPresent(blockEntity, "notifyUpdate")) {
            invokeNoArgIfPresent(blockEntity, "sendData");
        }
    }

    /**
     * Returns true only when a public no-arg method exists and completes. Any other exception is
     * logged at debug level and reported as false, so the caller can fall back.
     */
    private boolean invokeNoArgIfPresent(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.invoke(target);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Exception exception) {
            LOGGER.debug("Failed to invoke optional compatibility hook {} on {}",
                    new Object[]{methodName, target.getClass().getName(), exception});
            return false;
        }
    }

    private void discardLiveCreateContraptionsBeforeBlockRestore(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            // Only dimensions that have block restore targets get contraption cleanup, because
            // contraptions are rebuilt from the restored blocks.
            if (!dimensionSnapshot.hasBlockRestoreTargets()) {
                continue;
            }
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            // Tracks discarded UUIDs so an entity found in several overlapping cleanup boxes is
            // discarded only once.
            Set<UUID> discarded = new HashSet<>();
            for (class_238 box : dimensionSnapshot.getCreateContraptionCleanupBoxes(world)) {
                List<class_1297> entities = world.method_18023(class_5575.method_31795(class_1297.class), box,
                        candidate -> !(candidate instanceof class_3222) && isCreateContraptionEntity(candidate)
                        && !discarded.contains(candidate.method_5667()));
                for (class_1297 entity : entities) {
                    discarded.add(entity.method_5667());
                    entity.method_31472();
                }
            }
        }
    }

    private void restoreEntities(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            // The chunks holding recorded entities are prepared first, so the lookups and discards
            // below can reach them.
            prepareEntityChunksForRestore(world, dimensionSnapshot);
            for (EntitySnapshot spawnedEntity : dimensionSnapshot.spawnedEntities.values()) {
                // Valkyrien Skies entities are skipped in every pass here, and ship state is
                // handled separately.
                if (spawnedEntity.isValkyrienEntity()) {
                    continue;
                }
                discardEntity(world, spawnedEntity);
            }
            // A recorded entity box means the whole area was captured. Every non-player, non-VS
            // entity in it, and every recorded UUID wherever it now is, gets discarded before the
            // recorded set is respawned.
            if (dimensionSnapshot.entityBox != null) {
                for (UUID uuid : dimensionSnapshot.entityUuids) {
                    class_1297 entity = world.method_14190(uuid);
                    if (entity != null && !(entity instanceof class_3222) && !isValkyrienEntity(entity)) {
                        entity.method_31472();
                    }
                }
                List<class_1297> currentEntities = world.method_18023(class_5575.method_31795(class_1297.class),
                        dimensionSnapshot.entityBox,
                        candidate -> !(candidate instanceof class_3222) && !isValkyrienEntity(candidate));
                for (class_1297 entity : currentEntities) {
                    entity.method_31472();
                }
                for (EntitySnapshot entitySnapshot : dimensionSnapshot.entities) {
                    if (entitySnapshot.isValkyrienEntity()) {
                        continue;
                    }
                    spawnEntitySnapshot(world, entitySnapshot);
                }
            }
            for (EntitySnapshot entitySnapshot : dimensionSnapshot.changedEntities.values()) {
                if (entitySnapshot.isValkyrienEntity()) {
                    continue;
                }
                // The live copy is discarded first, so respawning the snapshot does not duplicate
                // an entity with the same UUID.
                discardEntity(world, entitySnapshot);
                // Contraptions are rebuilt from restored blocks, so they are not respawned here.
                if (dimensionSnapshot.hasBlockRestoreTargets() && entitySnapshot.isCreateContraptionEntity()) {
                    continue;
                }
                spawnEntitySnapshot(world, entitySnapshot);
            }
            // The entity manager is saved after all removals and spawns in this dimension, so the
            // restored entity set is persisted.
            saveEntityManager(world);
        }
    }
}
