package com.example.returnbydeath;
import com.example.returnbydeath.mixin.PersistentStateManagerAccessor;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_26;
import net.minecraft.class_2668;
import net.minecraft.class_2703;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<PendingRollback>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<UUID, PendingEntityStabilization>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<UUID, PendingPlayerRollbackStabilization>();
    private final Map<class_18, PersistentStateReference> persistentStateReferences = Collections.synchronizedMap(new WeakHashMap<class_18, PersistentStateReference>());
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories = Collections.synchronizedMap(new IdentityHashMap<class_26, Map<String, Function<class_2487, ? extends class_18>>>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<UUID, Long>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<UUID, ChainedDeathRollbackPenalty>();
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<UUID, PendingPlayerSnapshotSave>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private MinecraftServer currentServer = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    private long lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    private boolean immersivePortalsTeleportMethodResolved;
    private boolean immersivePortalsTeleportFailureLogged;
    private Method immersivePortalsTeleportEntityMethod;

    public static enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        private SnapshotSlot(final String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return this.directory;
        }
    }

    private static class PendingPlayerRollbackStabilization {
        final class_5321<class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(final class_5321<class_1937> dimension, final UUID playerUuid, final SnapshotPoint point, final int remainingTicks) {
            this.dimension = dimension;
            this.playerUuid = playerUuid;
            this.point = point;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PersistentStateReference {
        final class_5321<class_1937> dimension;
        final String id;

        private PersistentStateReference(final class_5321<class_1937> dimension, final String id) {
            this.dimension = dimension;
            this.id = id;
        }
    }

    private static class PersistentStateLocation {
        final class_3218 world;
        final class_26 manager;
        final String id;

        private PersistentStateLocation(final class_3218 world, final class_26 manager, final String id) {
            this.world = world;
            this.manager = manager;
            this.id = id;
        }
    }

    private static class SnapshotPoint {
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        static SnapshotPoint of(final class_3222 player) {
            SnapshotPoint point = new SnapshotPoint();
            class_243 pos = player.method_19538();
            point.dimension = player.method_37908().method_27983().method_29177().toString();
            point.x = pos.field_1352;
            point.y = pos.field_1351;
            point.z = pos.field_1350;
            point.yaw = player.method_36454();
            point.pitch = player.method_36455();
            return point;
        }

        SnapshotPoint copy() {
            SnapshotPoint point = new SnapshotPoint();
            point.dimension = this.dimension;
            point.x = this.x;
            point.y = this.y;
            point.z = this.z;
            point.yaw = this.yaw;
            point.pitch = this.pitch;
            point.capturedAt = this.capturedAt;
            return point;
        }
    }

    private boolean restorePlayer(final MinecraftServer server, final class_3222 player, final RuntimeSnapshot snapshot) {
        PlayerSnapshot playerSnapshot = snapshot.getPlayerSnapshot(player);
        if (playerSnapshot == null) {
            LOGGER.warn("Skipping rollback for player {} because no player snapshot is available", player.method_7334().getName());
            return false;
        }
        // If the snapshot dimension is no longer loaded, the player stays in their current world
        // but is still moved to the snapshot coordinates.
        class_3218 targetWorld = server.method_3847(playerSnapshot.dimension);
        if (targetWorld == null) {
            targetWorld = player.method_51469();
        }
        this.closeOpenHandledScreen(player);
        // Works on a copy so the stored snapshot NBT stays untouched and the same snapshot can be
        // restored again later.
        class_2487 playerNbt = playerSnapshot.nbt.method_10553();
        // Cleared before loading so the restored player never starts in a dying or hurt state
        // taken from the snapshot.
        this.sanitizePlayerNbt(playerNbt);
        // Stress, sanity and mental breakdown survive the rollback instead of being reset from the snapshot
        double preservedStress = ((PlayerStressData)player).returnByDeath$getStress();
        double preservedSanity = ((PlayerStressData)player).returnByDeath$getSanity();
        class_1293 preservedMentalBreakdown = player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT);
        // Loading the snapshot NBT overwrites the live stress and sanity values, so they are read
        // beforehand and written back right after.
        player.method_5651(playerNbt);
        ((PlayerStressData)player).returnByDeath$setStress(preservedStress);
        ((PlayerStressData)player).returnByDeath$setSanity(preservedSanity);
        // Runs after the NBT load, which would otherwise leave whatever effects the snapshot held.
        this.restoreMentalBreakdown(player, preservedMentalBreakdown);
        ReturnByDeathMod.applyPendingTransferredNegativeEffects(player);
        // Applied after the NBT load so the penalty is not replaced by the snapshot's stored
        // health.
        this.reapplyChainedDeathRollbackHealthPenalty(player);
        // The player is taken off any vehicle before teleporting so the move applies to the player
        // alone.
        this.detachPlayerFromVehicle(player);
        SnapshotPoint point = playerSnapshot.point;
        this.teleportPlayerForRollback(player, targetWorld, point);
        // Game mode is reapplied from the same sanitized NBT once the player sits in the target
        // world.
        this.restorePlayerGameMode(server, player, playerNbt);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;
        player.method_20803(0);
        this.resetPlayerDeathVisualState(player);
        // Covers NBT without a "Health" key, which sanitizePlayerNbt leaves unchanged.
        if (player.method_6032() <= 0.0F) {
            player.method_6033(1.0F);
        }
        player.field_7512.method_34252();
        player.field_7498.method_34252();
        player.method_14217();
        player.method_7355();
        server.method_3760().method_14594(player);
        ReturnByDeathMod.resetDeathVisual(player);
        // Uses the dimension actually teleported to, which may be the player's current world when
        // the snapshot dimension is not loaded.
        this.schedulePlayerRollbackStabilization(player, targetWorld.method_27983(), point);
        return true;
    }

    private void sanitizePlayerNbt(final class_2487 nbt) {
        nbt.method_10575("DeathTime", (short)0);
        nbt.method_10575("HurtTime", (short)0);
        if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
            nbt.method_10548("Health", 1.0F);
        }
    }

    private void restoreMentalBreakdown(final class_3222 player, final class_1293 preservedMentalBreakdown) {
        if (preservedMentalBreakdown == null) {
            ReturnByDeathMod.clearMentalBreakdown(player);
            return;
        }
        player.method_6092(ReturnByDeathMod.copyWithHiddenMentalBreakdownIcon(preservedMentalBreakdown));
    }

    // Keeps re-pinning the player to the rollback point for a few ticks after the restore
    private void schedulePlayerRollbackStabilization(final class_3222 player, final class_5321<class_1937> dimension, final SnapshotPoint point) {
        // A copy of the point is stored so later edits to the snapshot's point do not move the
        // pinned position. The first pin runs immediately, then up to 5 more from the tick loop.
        PendingPlayerRollbackStabilization stabilization = new PendingPlayerRollbackStabilization(dimension, player.method_5667(), point.copy(), 5);
        this.pendingPlayerRollbackStabilizations.put(player.method_5667(), stabilization);
        this.stabilizeRolledBackPlayer(player.method_5682(), player, stabilization);
    }

    private void tickPlayerRollbackStabilizations(final MinecraftServer server) {
        // Iterates over a copy so entries can be removed from the concurrent map during the loop.
        List<PendingPlayerRollbackStabilization> pendingStabilizations = new ArrayList<PendingPlayerRollbackStabilization>(this.pendingPlayerRollbackStabilizations.values());
        for (PendingPlayerRollbackStabilization pendingStabilization : pendingStabilizations) {
            class_3222 player = server.method_3760().method_14602(pendingStabilization.playerUuid);
            if (player == null || pendingStabilization.remainingTicks <= 0) {
                // Two-argument remove only drops this exact entry, so a newer stabilization
                // scheduled for the same player in the meantime is kept.
                this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
                continue;
            }
            this.stabilizeRolledBackPlayer(server, player, pendingStabilization);
            --pendingStabilization.remainingTicks;
            // With 5 remaining ticks the player is pinned on five ticks, then the entry is
            // removed.
            if (pendingStabilization.remainingTicks > 0) continue;
            this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
        }
    }

    private void stabilizeRolledBackPlayer(final MinecraftServer server, final class_3222 player, final PendingPlayerRollbackStabilization stabilization) {
        if (server == null) {
            return;
        }
        class_3218 targetWorld = server.method_3847(stabilization.dimension);
        if (targetWorld == null) {
            return;
        }
        SnapshotPoint point = stabilization.point;
        this.detachPlayerFromVehicle(player);
        // A cross-dimension move needs the full teleport; within the same world a position set
        // plus a client position packet is enough.
        if (player.method_51469() != targetWorld) {
            this.teleportPlayerForRollback(player, targetWorld, point);
        } else {
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
        }
        player.method_18799(class_243.field_1353);
        // Set on every pin so the new position is sent to clients.
        player.field_6007 = true;
        player.field_6017 = 0.0F;
        player.method_20803(0);
        this.resetPlayerDeathVisualState(player);
        ReturnByDeathMod.resetDeathVisual(player);
    }

    private void teleportPlayerForRollback(final class_3222 player, final class_3218 targetWorld, final SnapshotPoint point) {
        // Immersive Portals is tried only for cross-dimension moves; any failure falls through to
        // the vanilla teleport.
        if (player.method_51469() != targetWorld && this.tryImmersivePortalsRollbackTeleport(player, targetWorld, point)) {
            return;
        }
        player.method_14251(targetWorld, point.x, point.y, point.z, point.yaw, point.pitch);
    }

    private boolean tryImmersivePortalsRollbackTeleport(final class_3222 player, final class_3218 targetWorld, final SnapshotPoint point) {
        if (!FabricLoader.getInstance().isModLoaded("imm_ptl_core")) {
            return false;
        }
        Method teleportMethod = this.resolveImmersivePortalsTeleportEntityMethod();
        if (teleportMethod == null) {
            return false;
        }
        try {
            teleportMethod.invoke(null, player, targetWorld, new class_243(point.x, point.y, point.z));
            // The reflective call receives only a position, so rotation is set and sent to the
            // client afterwards.
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
            return true;
        }
        catch (ReflectiveOperationException | LinkageError exception) {
            this.logImmersivePortalsTeleportFailure(exception);
            return false;
        }
    }

    private Method resolveImmersivePortalsTeleportEntityMethod() {
        // Lookup runs at most once per manager instance; a failed lookup is cached as null and not
        // retried.
        if (this.immersivePortalsTeleportMethodResolved) {
            return this.immersivePortalsTeleportEntityMethod;
        }
        this.immersivePortalsTeleportMethodResolved = true;
        try {
            Class<?> portalApiClass = Class.forName("qouteall.imm_ptl.core.api.PortalAPI");
            this.immersivePortalsTeleportEntityMethod = portalApiClass.getMethod("teleportEntity", class_1297.class, class_3218.class, class_243.class);
            return this.immersivePortalsTeleportEntityMethod;
        }
        catch (ReflectiveOperationException | LinkageError exception) {
            this.logImmersivePortalsTeleportFailure(exception);
            return null;
        }
    }

    private void logImmersivePortalsTeleportFailure(final Throwable exception) {
        // Only the first failure is logged, so repeated rollbacks do not flood the log.
        if (this.immersivePortalsTeleportFailureLogged) {
            return;
        }
        this.immersivePortalsTeleportFailureLogged = true;
        LOGGER.warn("Immersive Portals seamless rollback teleport is unavailable; falling back to vanilla teleport", exception);
    }

    private int getWitchFragranceAmplifier(final class_3222 player) {
        class_1293 effect = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
        return effect == null ? -1 : effect.method_5578();
    }

    private void restoreWitchFragrance(final class_3222 player, final int preservedAmplifier, final boolean addStack) {
        // A preserved amplifier of -1 means no effect; with addStack it becomes 0, the first
        // stack. Example: amplifier 2 with addStack gives 3.
        int amplifier = preservedAmplifier + (addStack ? 1 : 0);
        // Cleared first so the effect is replaced rather than merged with an existing instance.
        ReturnByDeathMod.clearWitchFragrance(player);
        if (amplifier >= 0) {
            // Duration -1 is passed, together with the flags shown.
            player.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, amplifier, false, false, true));
        }
    }

    private void restorePlayerGameMode(final MinecraftServer server, final class_3222 player, final class_2487 playerNbt) {
        player.method_32748(playerNbt);
        player.field_13987.method_14364(new class_2668(class_2668.field_25648, player.field_13974.method_14257().method_8379()));
        server.method_3760().method_14581(new class_2703(class_2703.class_5893.field_29137, player));
    }

    private WorldContext getOrCreateContext(final MinecraftServer server) {
        Path worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188));
        // Contexts are keyed by the absolute normalized world path, so different spellings of the
        // same folder share one context.
        return this.worlds.computeIfAbsent(worldRoot.toString(), key -> new WorldContext(worldRoot));
    }

    private static Path normalizePath(final Path path) {
        return path.toAbsolutePath().normalize();
    }

    private void updateStateForSlot(final WorldContext context, final SnapshotSlot slot, final SnapshotPoint point, final long timestamp) {
        // The timestamp is written into the point as well as the state, so the stored point
        // carries its own capture time.
        point.capturedAt = timestamp;
        if (slot == SnapshotSlot.BASE) {
            context.state.hasBaseSnapshot = true;
            context.state.baseTimestamp = timestamp;
            context.state.basePoint = point;
        } else {
            context.state.hasLatestSnapshot = true;
            context.state.latestTimestamp = timestamp;
            context.state.latestPoint = point;
        }
        // State is persisted on every slot update.
        context.persistState();
    }

    private void copyDirectory(final Path source, final Path destination, final Set<Path> excludedPaths) throws IOException {
        // A missing source fails loudly instead of producing an empty snapshot copy.
        if (!Files.exists(source)) {
            throw new NoSuchFileException(source.toString());
        }
        try (Stream<Path> pathStream = Files.walk(source);){
            // Paths are collected first so the walk stream is fully read before copying starts.
            for (Path sourcePath : pathStream.collect(Collectors.toList())) {
                Path absoluteSourcePath = WorldSnapshotManager.normalizePath(sourcePath);
                // Excluded directories are skipped along with everything under them, because the
                // check uses a path prefix.
                if (this.isExcludedPath(absoluteSourcePath, excludedPaths)) continue;
                Path relative = source.relativize(sourcePath);
                Path destinationPath = destination.resolve(relative);
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(destinationPath);
                    continue;
                }
                // Parent directories are created per file, so the copy works even when the walk
                // order reaches a file before its folder.
                Files.createDirectories(destinationPath.getParent());
                Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private boolean isExcludedPath(final Path sourcePath, final Set<Path> excludedPaths) {
        Path normalized = sourcePath.normalize();
        for (Path excluded : excludedPaths) {
            Path abs = WorldSnapshotManager.normalizePath(excluded);
            // startsWith compares path elements, not characters, so a sibling folder whose name
            // merely begins with the excluded name is not skipped.
            if (!normalized.equals(abs) && !normalized.startsWith(abs)) continue;
            return true;
        }
        return false;
    }

    private static void deleteDirectoryRecursively(final Path root) {
        // Children are deleted before their parent directories
        try (Stream<Path> pathStream = Files.walk(root).sorted(Comparator.reverseOrder());){
            for (Path path : pathStream.collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
        catch (IOException exception) {
            // Deletion failure is rethrown unchecked, so callers stop rather than continue with a
            // half-deleted snapshot.
            throw new RuntimeException("Failed deleting old snapshot", exception);
        }
    }

    public void onServerStarted(final MinecraftServer server) {
        if (!this.isRollbackSupportedServer(server)) {
            return;
        }
        this.currentServer = server;
        this.getOrCreateContext(server);
    }

    public void onServerStopping(final MinecraftServer server) {
        // Snapshots are persisted on stopping as well as stopped; the stopped handler does it
        // again before dropping the context.
        this.persistContextRuntimeSnapshots(server);
    }

    public void onServerStopped(final MinecraftServer server) {
        if (!this.isRollbackSupportedServer(server)) {
            return;
        }
        Path worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188));
        this.persistContextRuntimeSnapshots(server);
        // Only this world's context is removed; all per-player and pending state is cleared
        // because it belongs to the server that stopped.
        this.worlds.remove(worldRoot.toString());
        this.activeRollbackPlayers.clear();
        this.pendingDeathRollbacks.clear();
        this.pendingEntityStabilizations.clear();
        this.pendingPlayerRollbackStabilizations.clear();
        this.persistentStateReferences.clear();
        this.persistentStateFactories.clear();
        this.lastDeathRollbackTicks.clear();
        this.chainedDeathRollbackHealthPenalties.clear();
        this.pendingPlayerSnapshotSaves.clear();
        this.pendingWorldSnapshotSave = null;
        this.lastPostRollbackAutoSaveCompletedTick = 0L;
        this.lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
        // Cleared only if it is the same server, so a newer server instance set in the meantime is
        // kept.
        if (this.currentServer == server) {
            this.currentServer = null;
        }
    }

    private void persistContextRuntimeSnapshots(final MinecraftServer server) {
        Path worldRoot;
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = this.worlds.get((worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188))).toString());
        if (context != null) {
            context.persistRuntimeSnapshots();
        }
    }

    private PersistentStateLocation findPersistentStateLocation(final class_18 state) {
        // The cached reference is checked first; a full scan of every world's loaded states is the
        // fallback.
        PersistentStateLocation cachedLocation = this.getCachedPersistentStateLocation(state);
        if (cachedLocation != null) {
            return cachedLocation;
        }
        MinecraftServer server = this.currentServer;
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_26 manager = world.method_17983();
            for (Map.Entry<String, class_18> entry : WorldSnapshotManager.getLoadedPersistentStates(manager).entrySet()) {
                // Matches by identity, not equals, so only the exact loaded instance counts.
                if (entry.getValue() != state) continue;
                this.cachePersistentStateReference(state, world.method_27983(), entry.getKey());
                return new PersistentStateLocation(world, manager, entry.getKey());
            }
        }
        return null;
    }

    private PersistentStateLocation getCachedPersistentStateLocation(final class_18 state) {
        PersistentStateReference reference;
        Map<class_18, PersistentStateReference> map = this.persistentStateReferences;
        // The map is a synchronized WeakHashMap; explicit locking keeps each access consistent,
        // and entries disappear once the state object is collected.
        synchronized (map) {
            reference = this.persistentStateReferences.get(state);
        }
        if (reference == null) {
            return null;
        }
        MinecraftServer server = this.currentServer;
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return null;
        }
        class_3218 world = server.method_3847(reference.dimension);
        // A reference to a dimension that is no longer loaded is dropped from the cache.
        if (world == null) {
            Map<class_18, PersistentStateReference> map2 = this.persistentStateReferences;
            synchronized (map2) {
                this.persistentStateReferences.remove(state);
            }
            return null;
        }
        class_26 manager = world.method_17983();
        // Drop the cached reference once the manager no longer holds this exact state instance
        if (WorldSnapshotManager.getLoadedPersistentStates(manager).get(reference.id) != state) {
            Map<class_18, PersistentStateReference> map3 = this.persistentStateReferences;
            synchronized (map3) {
                this.persistentStateReferences.remove(state);
            }
            return null;
        }
        return new PersistentStateLocation(world, manager, reference.id);
    }

    private class_3218 findWorldForPersistentStateManager(final class_26 manager) {
        MinecraftServer server = this.currentServer;
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            if (world.method_17983() != manager) continue;
            return world;
        }
        return null;
    }

    private void cachePersistentStateReference(final class_18 state, final class_5321<class_1937> dimension, final String id) {
        // Null or empty values are ignored so the cache never holds a reference that cannot be
        // resolved.
        if (state == null || dimension == null || id == null || id.isEmpty()) {
            return;
        }
        Map<class_18, PersistentStateReference> map = this.persistentStateReferences;
        synchronized (map) {
            this.persistentStateReferences.put(state, new PersistentStateReference(dimension, id));
        }
    }

    private Function<class_2487, ? extends class_18> getPersistentStateFactory(final class_26 manager, final String id) {
        Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> map = this.persistentStateFactories;
        // The lock covers both lookups because the inner map is read while the outer map may
        // change.
        synchronized (map) {
            Map<String, Function<class_2487, ? extends class_18>> factories = this.persistentStateFactories.get(manager);
            return factories == null ? null : factories.get(id);
        }
    }

    private static Map<String, class_18> getLoadedPersistentStates(final class_26 manager) {
        return ((PersistentStateManagerAccessor)manager).rollbackResurgence$getLoadedStates();
    }

    private static Set<String> readPersistentStateFileIds(final class_26 manager) {
        File directory = ((PersistentStateManagerAccessor)manager).rollbackResurgence$getDirectory();
        if (directory == null || !directory.isDirectory()) {
            // A missing or non-directory folder gives an empty set instead of an error.
            return Set.of();
        }
        HashSet<String> ids = new HashSet<String>();
        try (Stream<Path> pathStream = Files.list(directory.toPath());){
            pathStream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".dat")).forEach(path -> {
                String fileName = path.getFileName().toString();
                // The file name minus ".dat" is the state id. Example: "raids.dat" gives "raids".
                ids.add(fileName.substring(0, fileName.length() - ".dat".length()));
            });
        }
        catch (IOException exception) {
            // Listing failure is only logged; the ids gathered so far are still returned.
            LOGGER.warn("Failed to list persistent state directory {}", directory, exception);
        }
        return ids;
    }

    private static class_2487 readPersistentStateData(final class_26 manager, final String id) throws IOException {
        class_2487 wrapper = manager.method_17923(id, class_155.method_16673().method_37912().method_38494());
        // Only the "data" compound is returned, copied so callers can change it without touching
        // the read wrapper.
        return wrapper.method_10562("data").method_10553();
    }

    private static void writePersistentStateFile(final class_26 manager, final String id, final class_2487 data) throws IOException {
        File file = WorldSnapshotManager.persistentStateFile(manager, id);
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        class_2487 wrapper = new class_2487();
        // Data is wrapped under a "data" key, the same layout readPersistentStateData unwraps.
        wrapper.method_10566("data", data.method_10553());
        class_2512.method_48310(wrapper);
        class_2507.method_30614(wrapper, file);
    }

    private static void deletePersistentStateFile(final class_26 manager, final String id) throws IOException {
        // Deleting an already missing file is not an error.
        Files.deleteIfExists(WorldSnapshotManager.persistentStateFile(manager, id).toPath());
    }

    private static File persistentStateFile(final class_26 manager, final String id) {
        File directory = ((PersistentStateManagerAccessor)manager).rollbackResurgence$getDirectory();
        return new File(directory, id + ".dat");
    }
}
