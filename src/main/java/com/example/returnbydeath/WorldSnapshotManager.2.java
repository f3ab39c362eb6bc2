package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread t = new Thread(runnable, "return-by-death-io");
        t.setDaemon(true);
        return t;
    });
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private long serverTicks = 0L;

    public enum SnapshotSlot {
        BASE("snapshot_0"),
        LATEST("snapshot_1");

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return directory;
        }
    }

    private static class SnapshotCommandContext {
        final MinecraftServer server;
        final class_3222 player;
        final class_3222 anchorPlayer;
        final String executorName;

        private SnapshotCommandContext(MinecraftServer server, class_3222 player, class_3222 anchorPlayer, String executorName) {
            this.server = server;
            this.player = player;
            this.anchorPlayer = anchorPlayer;
            this.executorName = executorName;
        }
    }

    private static class PendingRollback {
        final UUID triggerPlayerUuid;
        final List<UUID> playerUuids;
        final WorldContext context;
        final RuntimeSnapshot snapshot;
        final Map<UUID, Integer> witchFragranceAmplifiers;
        final Set<UUID> deathEffectPlayerUuids;

        private PendingRollback(
            UUID triggerPlayerUuid,
            List<UUID> playerUuids,
            WorldContext context,
            RuntimeSnapshot snapshot,
            Map<UUID, Integer> witchFragranceAmplifiers,
            Set<UUID> deathEffectPlayerUuids
        ) {
            this.triggerPlayerUuid = triggerPlayerUuid;
            this.playerUuids = playerUuids;
            this.context = context;
            this.snapshot = snapshot;
            this.witchFragranceAmplifiers = witchFragranceAmplifiers;
            this.deathEffectPlayerUuids = deathEffectPlayerUuids;
        }
    }

    private static class PersistentStateLocation {
        final class_3218 world;
        final class_26 manager;
        final String id;

        private PersistentStateLocation(class_3218 world, class_26 manager, String id) {
            this.world = world;
            this.manager = manager;
            this.id = id;
        }
    }

    private static class SnapshotState {
        boolean hasBaseSnapshot;
        long baseTimestamp;
        SnapshotPoint basePoint;
        boolean hasLatestSnapshot;
        long latestTimestamp;
        SnapshotPoint latestPoint;

        boolean hasAnySnapshot() {
            return hasBaseSnapshot || hasLatestSnapshot;
        }

        /**
         * A LATEST flag with no point falls back to BASE here, while getActiveSlot still reports
         * LATEST, so the two can disagree.
         */
        SnapshotPoint getActivePoint() {
            if (hasLatestSnapshot && latestPoint != null) {
                return latestPoint;
            }

            if (hasBaseSnapshot) {
                return basePoint;
            }

            return null;
        }

        SnapshotSlot getActiveSlot() {
            if (hasLatestSnapshot) {
                return SnapshotSlot.LATEST;
            }

            if (hasBaseSnapshot) {
                return SnapshotSlot.BASE;
            }

            return null;
        }
    }

    private static class SnapshotPoint {
        /**
         * Defaults to the overworld when the point was not built from a player.
         */
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        static SnapshotPoint of(class_3222 player) {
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
            point.dimension = dimension;
            point.x = x;
            point.y = y;
            point.z = z;
            point.yaw = yaw;
            point.pitch = pitch;
            point.capturedAt = capturedAt;
            return point;
        }
    }

    public void onEndServerTick(MinecraftServer server) {
        if (server == null || !isRollbackSupportedServer(server)) {
            return;
        }

        serverTicks++;
        tickEurekaMountedPlayerRepair(server);
        tickEntityStabilizations(server);
        tickPlayerRollbackStabilizations(server);
        // Only process the rollbacks that were queued before this tick started
        int pendingCount = this.pendingDeathRollbacks.size();
        for (int i = 0; i < pendingCount; i++) {
            PendingRollback pendingRollback = this.pendingDeathRollbacks.poll();
            // The queue is only drained here, so a null means it emptied early; returning skips
            // the rest of this tick's work as well.
            if (pendingRollback == null) {
                return;
            }

            List<class_3222> rollbackPlayers = getPendingRollbackPlayers(server, pendingRollback);
            // If none of the queued players are online any more, their UUIDs are still released so
            // later rollbacks for them are not refused.
            if (rollbackPlayers.isEmpty()) {
                pendingRollback.playerUuids.forEach(activeRollbackPlayers::remove);
                continue;
            }

            try {
                List<class_3222> restoredPlayers = restoreRuntimeSnapshot(
                    server,
                    rollbackPlayers,
                    pendingRollback.context,
                    pendingRollback.snapshot,
                    pendingRollback.witchFragranceAmplifiers,
                    pendingRollback.deathEffectPlayerUuids
                );
                List<class_3222> deathEffectPlayers = filterDeathEffectPlayers(restoredPlayers, pendingRollback.deathEffectPlayerUuids);
                applyDeathRollbackStress(deathEffectPlayers);
                for (class_3222 restoredPlayer : deathEffectPlayers) {
                    applyChainedDeathRollbackHealthPenalty(server, restoredPlayer);
                }
                if (!restoredPlayers.isEmpty()) {
                    // After a death rollback a new snapshot save is scheduled, anchored on the
                    // first restored player.
                    scheduleWorldSnapshotSave(restoredPlayers.get(0), pendingRollback.context, 600, 1200);
                }
            } catch (Exception exception) {
                LOGGER.error("Runtime rollback failed for trigger player {}", pendingRollback.triggerPlayerUuid, exception);
            } finally {
                // UUIDs are released whether the restore succeeded or threw, otherwise those
                // players would stay locked out of rollbacks for good.
                pendingRollback.playerUuids.forEach(activeRollbackPlayers::remove);
            }
        }

        tickPendingSnapshotSaves(server);
        tickChainedDeathRollbackHealthPenalties();

        // Runs once every 20 ticks, e.g. at ticks 20, 40, 60.
        if (serverTicks % 20L == 0L) {
            flushDirtyRuntimeSnapshots();
        }

        if (serverTicks % 20L == 0L) {
            applyWitchFragranceAura(server);
            tickWitchFragranceDaylightSpawns(server);
        }
    }

    /**
     * A pending encouragement reset takes the place of the stress increase for that player;
     * otherwise the increase starts from a base of 1.0.
     */
    private void applyDeathRollbackStress(List<class_3222> players) {
        for (class_3222 player : players) {
            if (ReturnByDeathMod.applyPendingEncouragementReleaseStressReset(player)) {
                continue;
            }

            double increase = ReturnByDeathMod.consumeDeathRollbackStressIncrease(player, 1.0);
            ReturnByDeathMod.changeStress(player, increase);
        }
    }

    private List<class_3222> filterDeathEffectPlayers(List<class_3222> players, Set<UUID> deathEffectPlayerUuids) {
        // An empty set yields an immutable empty list, so manual rollbacks (which pass no
        // death-effect players) apply no stress or health penalty.
        if (deathEffectPlayerUuids.isEmpty()) {
            return List.of();
        }

        List<class_3222> filteredPlayers = new ArrayList<>();
        for (class_3222 player : players) {
            if (deathEffectPlayerUuids.contains(player.method_5667())) {
                filteredPlayers.add(player);
            }
        }
        return filteredPlayers;
    }

    public int saveLatestSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, true);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;
        class_3222 anchorPlayer = commandContext.anchorPlayer;
        WorldContext context = getOrCreateContext(server);
        // Checked early only to give a busy message; captureSnapshot repeats the check atomically,
        // since this read can race with a capture starting.
        if (context.snapshotInProgress.get()) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_BUSY);
            return 0;
        }

        sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_STARTED);
        // The callback may run on the IO thread, so feedback is posted back to the server thread
        // before messaging the player.
        captureSnapshot(anchorPlayer, SnapshotSlot.LATEST, true).whenComplete((ignored, throwable) ->
            server.execute(() -> {
                if (throwable != null) {
                    LOGGER.error("Manual latest snapshot failed for {}", commandContext.executorName, throwable);
                    sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_FAILED);
                } else {
                    sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_DONE);
                }
            })
        );
        return 1;
    }

    public int loadSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, false);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;
        WorldContext context = getOrCreateContext(server);
        // Validated before reading the active snapshot so the choice between LATEST and BASE
        // matches what is on disk.
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_MISSING);
            return 0;
        }

        List<class_3222> rollbackPlayers = getManualRollbackPlayers(server, player);
        // Refuses the whole rollback if any player is already being rolled back; no partial
        // reservation is kept.
        if (!addActiveRollbackPlayers(rollbackPlayers)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_ROLLBACK_BUSY);
            return 0;
        }

        try {
            restoreRuntimeSnapshot(
                server,
                rollbackPlayers,
                context,
                snapshot,
                getWitchFragranceAmplifiers(rollbackPlayers),
                Set.of()
            );
            sendSnapshotCommandFeedback(source, player, snapshot.slot == SnapshotSlot.LATEST
                ? ServerMessages.Key.SNAPSHOT_ROLLBACK_LATEST_DONE
                : ServerMessages.Key.SNAPSHOT_ROLLBACK_BASE_DONE);
            return 1;
        } catch (Exception exception) {
            LOGGER.error("Manual runtime rollback failed for {}", commandContext.executorName, exception);
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_ROLLBACK_FAILED);
            return 0;
        } finally {
            // Released in finally so an exception during restore does not leave the players
            // reserved.
            removeActiveRollbackPlayers(rollbackPlayers);
        }
    }

    private SnapshotCommandContext getSnapshotCommandContext(class_2168 source, boolean requireAnchorPlayer) {
        MinecraftServer server = source.method_9211();
        class_3222 player = getCommandPlayer(source);
        if (server == null || !isRollbackSupportedServer(server)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
            return null;
        }

        // Dedicated servers only allow the console; integrated servers only allow the hosting player
        if (server.method_3816()) {
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return null;
            }
        } else if (player == null || !isLocalHostPlayer(server, player)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return null;
        }

        // The console has no player of its own, so any online player serves as the anchor for
        // where the snapshot is taken.
        class_3222 anchorPlayer = player != null ? player : getAnyOnlinePlayer(server);
        if (requireAnchorPlayer && anchorPlayer == null) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
            return null;
        }

        String executorName = player == null ? "server console" : player.method_5477().getString();
        return new SnapshotCommandContext(server, player, anchorPlayer, executorName);
    }

    private class_3222 getCommandPlayer(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player ? player : null;
    }

    private boolean isLocalHostPlayer(MinecraftServer server, class_3222 player) {
        return server.method_19466(player.method_7334());
    }

    private class_3222 getAnyOnlinePlayer(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * When all online players are rolled back, a copy of the list is taken so later joins or
     * leaves do not change it mid-restore; the console also gets all players.
     */
    private List<class_3222> getManualRollbackPlayers(MinecraftServer server, class_3222 player) {
        if (shouldRollbackAllOnlinePlayers(server)) {
            return new ArrayList<>(server.method_3760().method_14571());
        }

        if (player != null) {
            return List.of(player);
        }

        return new ArrayList<>(server.method_3760().method_14571());
    }

    /**
     * Adds UUIDs one by one and, on the first one already present, removes only those added in
     * this call, so reservations held by other rollbacks stay intact.
     */
    private boolean addActiveRollbackPlayers(List<class_3222> players) {
        List<UUID> addedPlayers = new ArrayList<>();
        for (class_3222 player : players) {
            UUID playerUuid = player.method_5667();
            if (!activeRollbackPlayers.add(playerUuid)) {
                activeRollbackPlayers.removeAll(addedPlayers);
                return false;
            }
            addedPlayers.add(playerUuid);
        }
        return true;
    }

    private void removeActiveRollbackPlayers(List<class_3222> players) {
        for (class_3222 player : players) {
            activeRollbackPlayers.remove(player.method_5667());
        }
    }

    private Map<UUID, Integer> getWitchFragranceAmplifiers(List<class_3222> players) {
        Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
        for (class_3222 player : players) {
            witchFragranceAmplifiers.put(player.method_5667(), getWitchFragranceAmplifier(player));
        }
        return witchFragranceAmplifiers;
    }

    private void sendSnapshotCommandFeedback(class_2168 source, class_3222 player, ServerMessages.Key key) {
        if (player != null) {
            ServerMessages.sendChat(player, key);
        } else {
            source.method_9226(() -> ServerMessages.text(key), false);
        }
    }

    public int clearMajoCommand(class_3222 player) {
        boolean removed = ReturnByDeathMod.clearWitchFragrance(player);

        ServerMessages.sendChat(player, removed
            ? ServerMessages.Key.WITCH_FRAGRANCE_CLEARED
            : ServerMessages.Key.WITCH_FRAGRANCE_MISSING);
        return removed ? 1 : 0;
    }

    public void onBeforeBlockChange(class_3218 world, class_2338 pos) {
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        // Changes made while a snapshot is being restored are not recorded, otherwise the restore
        // would log its own writes as new changes.
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordBlockBeforeChange(world, pos);
    }

    public void onBeforeExplosionBlocks(class_3218 world, Iterable<class_2338> positions) {
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordBlocksBeforeChange(world, positions);
    }

    public void onBeforeBlockEntityNbtChange(class_2586 blockEntity) {
        class_1937 world = blockEntity.method_10997();
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }

        MinecraftServer server = serverWorld.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordBlockEntityBeforeNbtChange(serverWorld, blockEntity);
    }

    public void onBeforeInventoryNbtChange(class_1263 inventory) {
        if (inventory instanceof class_2586 blockEntity) {
            onBeforeBlockEntityNbtChange(blockEntity);
        }
    }

    public void onBeforeEntityNbtChange(class_1297 entity) {
        // Players are never recorded as entity changes, and only server-side worlds are tracked.
        if (entity instanceof class_3222 || !(entity.method_37908() instanceof class_3218 serverWorld)) {
            return;
        }

        MinecraftServer server = serverWorld.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null || snapshot.restoring || !entity.method_31746()) {
            return;
        }

        snapshot.recordEntityBeforeNbtChange(serverWorld, entity);
    }

    public void onEntitySpawned(class_3218 world, class_1297 entity) {
        if (entity instanceof class_3222) {
            return;
        }

        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null || snapshot.restoring || !entity.method_31746()) {
            return;
        }

        snapshot.recordEntitySpawned(world, entity);
    }

    public void onPersistentStateFactoryUsed(class_26 manager, String id, Function<class_2487, ? extends class_18> factory) {
        // Only the first factory seen per manager and id is kept; later registrations for the same
        // id are ignored.
        if (manager == null || id == null || id.isEmpty() || factory == null) {
            return;
        }

        // The outer map is synchronized, but the inner HashMap is not, so every access to it must
        // hold this same lock.
        synchronized (persistentStateFactories) {
            persistentStateFactories
                .computeIfAbsent(manager, ignored -> new HashMap<>())
                .putIfAbsent(id, factory);
        }
    }

    public void onPersistentStateSet(class_26 manager, String id, class_18 state) {
        if (manager == null || id == null || id.isEmpty() || state == null) {
            return;
        }

        class_3218 world = findWorldForPersistentStateManager(manager);
        if (world == null) {
            return;
        }

        cachePersistentStateReference(state, world.method_27983(), id);
    }

    public void onBeforePersistentStateDirty(class_18 state) {
        if (state == null) {
            return;
        }

        PersistentStateLocation location = findPersistentStateLocation(state);
        // States that cannot be located or are not selected for capture are left untracked.
        if (location == null || !shouldCapturePersistentState(location.id, state)) {
            return;
        }

        MinecraftServer server = location.world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordPersistentStateBeforeChange(location.world, location.manager, location.id, state);
    }

    public CompletableFuture<Void> captureSnapshot(class_3222 player, SnapshotSlot slot, boolean overwrite) {
        MinecraftServer server = player.method_5682();
        if (server == null || !isRollbackSupportedServer(server)) {
            return CompletableFuture.completedFuture(null);
        }

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        SnapshotState state = context.state;
        // BASE is never overwritten once present; the existing one is only loaded into memory and
        // the future completes at once.
        if (slot == SnapshotSlot.BASE && state.hasBaseSnapshot) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }

        // LATEST is replaced only when overwrite is set; otherwise it behaves like BASE and just
        // loads what is on disk.
        if (slot == SnapshotSlot.LATEST && state.hasLatestSnapshot && !overwrite) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }

        // Only one capture may run per context at a time; a second request while one is in flight
        // returns an already-completed future and saves nothing, so callers cannot tell it was
        // skipped.
        if (!context.snapshotInProgress.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }

        // The currently active snapshot is passed in so the new capture can inherit from it.
        RuntimeSnapshot inheritedSnapshot = context.getActiveRuntimeSnapshot();
        RuntimeSnapshot runtimeSnapshot = RuntimeSnapshot.capture(player, slot, inheritedSnapshot);
        SnapshotPoint point = runtimeSnapshot.point;
        long timestamp = runtimeSnapshot.capturedAt;
        point.capturedAt = timestamp;
        class_2487 runtimeNbt = runtimeSnapshot.toNbt();
        // The new runtime snapshot becomes active immediately, before the files are copied, so
        // block and entity changes made during the copy are recorded against it.
        context.setRuntimeSnapshot(slot, runtimeSnapshot);

        // The world is saved to disk before the directory copy so the copied files match the
        // in-memory state captured just above.
        server.method_39218(false, true, true);

        Path source = normalizePath(server.method_27050(class_5218.field_24188));
        Path target = slot == SnapshotSlot.BASE ? context.basePath : context.latestPath;
        // Skip the mod's own snapshot storage and the world lock file when copying the save
        Set<Path> excluded = new HashSet<>();
        excluded.add(context.modPath);
        excluded.add(source.resolve("session.lock"));

        // The copy runs off the server thread on the daemon IO pool; the snapshot's NBT, point and
        // timestamp were taken on the server thread beforehand, so the task only touches files and
        // then records the slot as present.
        return CompletableFuture.runAsync(() -> {
            try {
                // Copy into a temporary directory first so an interrupted copy never replaces the existing snapshot
                Path tempTarget = context.modPath.resolve(target.getFileName().toString() + ".tmp");
                if (Files.exists(tempTarget)) {
                    deleteDirectoryRecursively(tempTarget);
                }

                copyDirectory(source, tempTarget, excluded);

                if (Files.exists(target)) {
                    deleteDirectoryRecursively(target);
                }

                // The old target is deleted before the move, so for a short window neither the old
                // nor the new snapshot directory exists at the target path; the temp copy is the
                // only complete one then.
                Files.move(tempTarget, target, StandardCopyOption.REPLACE_EXISTING);
                // The runtime NBT and slot state are written only after the directory move
                // succeeds, so a failed copy never marks the slot as present.
                context.writeRuntimeSnapshot(slot, runtimeNbt);
                updateStateForSlot(context, slot, point, timestamp);
            } catch (Exception exception) {
                throw new RuntimeException("snapshot failed", exception);
            } finally {
                // Always cleared, even when the copy throws, so a failed capture does not block
                // every later capture.
                context.snapshotInProgress.set(false);
            }
        }, ioExecutor);
    }

    /**
     * Single-player shortcut: the boolean decides whether that player also gets death effects
     * after the restore.
     */
    private List<class_3222> restoreRuntimeSnapshot(MinecraftServer server, class_3222 player, WorldContext context, RuntimeSnapshot snapshot, int witchFragranceAmplifier, boolean addWitchFragranceStack) {
        return restoreRuntimeSnapshot(
            server,
            List.of(player),
            context,
            snapshot,
            Map.of(player.method_5667(), witchFragranceAmplifier),
            addWitchFragranceStack ? Set.of(player.method_5667()) : Set.of()
        );
    }

}
