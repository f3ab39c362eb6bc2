package com.example.returnbydeath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Method;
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
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    public enum SnapshotSlot {
        /**
         * These names refer to static constants declared later in the class. This is legal only
         * because they are compile-time String constants, which are inlined.
         */
        BASE(BASE_SLOT_NAME),
        LATEST(LATEST_SLOT_NAME);

        private final String directory;

        SnapshotSlot(String directory) {
            this.directory = directory;
        }

        public String getDirectory() {
            return this.directory;
        }
    }

    private static class PendingRollback {
        final UUID triggerPlayerUuid;
        final List<UUID> playerUuids;
        final WorldContext context;
        final RuntimeSnapshot snapshot;
        final Map<UUID, Integer> witchFragranceAmplifiers;
        final Set<UUID> deathEffectPlayerUuids;

        private PendingRollback(UUID triggerPlayerUuid, List<UUID> playerUuids, WorldContext context,
                                RuntimeSnapshot snapshot, Map<UUID, Integer> witchFragranceAmplifiers,
                                Set<UUID> deathEffectPlayerUuids) {
            this.triggerPlayerUuid = triggerPlayerUuid;
            this.playerUuids = playerUuids;
            this.context = context;
            this.snapshot = snapshot;
            this.witchFragranceAmplifiers = witchFragranceAmplifiers;
            this.deathEffectPlayerUuids = deathEffectPlayerUuids;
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

    /**
     * Mutable so that repeated deaths inside the window can add stacks and push out the expiry
     * tick on the same instance.
     */
    private static class ChainedDeathRollbackPenalty {
        int stacks;
        long expiresAtTick;

        private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
            this.stacks = stacks;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Holds the entity's velocity and no-gravity flag from before the rollback, so they can be
     * restored once remainingTicks counts down.
     */
    private static class PendingEntityStabilization {
        final class_5321<class_1937> dimension;
        final UUID entityUuid;
        final class_243 originalVelocity;
        final boolean originalNoGravity;
        int remainingTicks;

        private PendingEntityStabilization(class_5321<class_1937> dimension, UUID entityUuid,
                                           class_243 originalVelocity, boolean originalNoGravity, int remainingTicks) {
            this.dimension = dimension;
            this.entityUuid = entityUuid;
            this.originalVelocity = originalVelocity;
            this.originalNoGravity = originalNoGravity;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PendingPlayerRollbackStabilization {
        final class_5321<class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(class_5321<class_1937> dimension, UUID playerUuid,
                                                   SnapshotPoint point, int remainingTicks) {
            this.dimension = dimension;
            this.playerUuid = playerUuid;
            this.point = point;
            this.remainingTicks = remainingTicks;
        }
    }

    private static class PersistentStateReference {
        final class_5321<class_1937> dimension;
        final String id;

        private PersistentStateReference(class_5321<class_1937> dimension, String id) {
            this.dimension = dimension;
            this.id = id;
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_FOLDER = ".return_by_death";
    private static final String STATE_FILE = "state.json";
    private static final String BASE_SLOT_NAME = "snapshot_0";
    private static final String LATEST_SLOT_NAME = "snapshot_1";
    private static final String BASE_RUNTIME_FILE = "snapshot_0_runtime.nbt";
    private static final String LATEST_RUNTIME_FILE = "snapshot_1_runtime.nbt";
    /**
     * Stored with runtime snapshot data so that files written in a different layout can be
     * recognized.
     */
    private static final int RUNTIME_SNAPSHOT_VERSION = 2;
    private static final int BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS = 8;
    private static final double ENTITY_SNAPSHOT_RADIUS = 128.0;
    private static final int CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS = 128;
    private static final int TNT_STABILIZATION_TICKS = 2;
    private static final int PLAYER_ROLLBACK_STABILIZATION_TICKS = 5;
    private static final int PLAYER_ROLLBACK_INPUT_FREEZE_TICKS = 10;
    private static final int RUNTIME_SNAPSHOT_FLUSH_INTERVAL_TICKS = 20;
    /**
     * Tick durations assume the usual 20 ticks per second. For example, 30 * 20 = 600 ticks, which
     * is 30 seconds.
     */
    private static final int POST_ROLLBACK_AUTO_SAVE_MIN_TICKS = 30 * 20;
    private static final int POST_ROLLBACK_AUTO_SAVE_MAX_TICKS = 60 * 20;
    private static final int POST_ROLLBACK_AUTO_SAVE_COOLDOWN_TICKS = 5 * 20;
    private static final int SINGLEPLAYER_BED_WORLD_SAVE_MIN_TICKS = 10 * 20;
    private static final int SINGLEPLAYER_BED_WORLD_SAVE_MAX_TICKS = 20 * 20;
    private static final int MULTIPLAYER_SLEEP_WORLD_SAVE_MIN_TICKS = 10 * 20;
    private static final int MULTIPLAYER_SLEEP_WORLD_SAVE_MAX_TICKS = 15 * 20;
    private static final int MULTIPLAYER_BED_PLAYER_SAVE_MIN_TICKS = 5 * 20;
    private static final int MULTIPLAYER_BED_PLAYER_SAVE_MAX_TICKS = 10 * 20;
    private static final int WITCH_FRAGRANCE_AURA_INTERVAL_TICKS = 20;
    private static final int WITCH_FRAGRANCE_EFFECT_DURATION_TICKS = 3 * 20;
    private static final int WITCH_FRAGRANCE_EFFECT_REFRESH_TICKS = 2 * 20;
    private static final int WITCH_FRAGRANCE_MAX_HOSTILE_BUFF_LEVEL = 50;
    private static final int WITCH_FRAGRANCE_BASE_RADIUS = 12;
    private static final int WITCH_FRAGRANCE_SPAWN_RADIUS = 50;
    private static final int WITCH_FRAGRANCE_DAYLIGHT_SPAWN_ATTEMPTS = 4;
    private static final int WITCH_FRAGRANCE_DAYLIGHT_LOCAL_HOSTILE_CAP = 16;
    /**
     * Stored squared so it can be compared with squared distances without taking a square root. 24
     * * 24 = 576, which is a 24-block minimum.
     */
    private static final double WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED = 24.0 * 24.0;
    private static final int WITCH_FRAGRANCE_BUFF_LAYER_STEP = 10;
    private static final int WITCH_FRAGRANCE_NIGHT_SPAWN_MULTIPLIER_STEP = 10;
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_LEVEL = 5;
    private static final int DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS = 20;
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_DURATION_TICKS = 30 * 20;
    private static final double DEATH_ROLLBACK_STRESS_INCREASE = 1.0;
    private static final int CHAINED_DEATH_ROLLBACK_WINDOW_TICKS = 10 * 20;
    private static final int CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY_TICKS = 10 * 20;
    private static final float CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY = 1.0F;
    /**
     * A fixed UUID lets the max-health penalty modifier be found and replaced or removed rather
     * than stacked as duplicates.
     */
    private static final UUID CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID =
            UUID.fromString("cd7d9438-5bf7-4c08-92c4-f3b6b3183814");
    private static final String IMMERSIVE_PORTALS_CORE_MOD_ID = "imm_ptl_core";
    private static final String IMMERSIVE_PORTALS_PORTAL_API_CLASS =
            "qouteall.imm_ptl.core.api.PortalAPI";
    private static final String VALKYRIEN_SKIES_MOD_ID = "valkyrienskies";
    private static final String EUREKA_MOD_ID = "vs_eureka";
    private static final String VALKYRIEN_SHIP_DATA_PERSISTENT_STATE_ID = "vs_ship_data";
    private static final String VS_GAME_UTILS_CLASS =
            "org.valkyrienskies.mod.common.VSGameUtilsKt";
    private static final String VS_SHIP_MOUNTING_ENTITY_CLASS =
            "org.valkyrienskies.mod.common.entity.ShipMountingEntity";
    private static final String VS_SEATED_CONTROLLING_PLAYER_CLASS =
            "org.valkyrienskies.mod.api.SeatedControllingPlayer";
    private static final String EUREKA_SHIP_CONTROL_CLASS =
            "org.valkyrienskies.eureka.ship.EurekaShipControl";
    private static final String VS_BODY_TRANSFORM_IMPL_CLASS =
            "org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl";
    private static final String VS_BODY_TRANSFORM_CLASS =
            "org.valkyrienskies.core.api.bodies.properties.BodyTransform";
    private static final String VS_BODY_KINEMATICS_CLASS =
            "org.valkyrienskies.core.api.bodies.properties.BodyKinematics";
    private static final String VS_CORE_COMMANDS_CLASS =
            "org.valkyrienskies.core.internal.VsiCoreCommands";
    private static final String VS_SERVER_SHIP_WORLD_CLASS =
            "org.valkyrienskies.core.api.world.ServerShipWorld";
    private static final String VS_SERVER_SHIP_CLASS =
            "org.valkyrienskies.core.api.ships.ServerShip";
    private static final String VS_SHIP_TELEPORT_DATA_CLASS =
            "org.valkyrienskies.core.internal.ShipTeleportData";
    private static final String VS_SHIP_TELEPORT_DATA_IMPL_CLASS =
            "org.valkyrienskies.core.impl.game.ShipTeleportDataImpl";
    private static final String JOML_VECTOR3D_CLASS =
            "org.joml.Vector3d";
    private static final String JOML_VECTOR3DC_CLASS =
            "org.joml.Vector3dc";
    private static final String JOML_QUATERNIOND_CLASS =
            "org.joml.Quaterniond";
    private static final String JOML_QUATERNIONDC_CLASS =
            "org.joml.Quaterniondc";
    private static final String CREATE_BELT_BLOCK_ENTITY_CLASS =
            "com.simibubi.create.content.kinetics.belt.BeltBlockEntity";
    private static final Set<String> CREATE_CONTRAPTION_ENTITY_IDS = Set.of(
            "create:contraption",
            "create:stationary_contraption",
            "create:gantry_contraption",
            "create:carriage_contraption"
    );
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Daemon threads let the JVM exit without waiting for snapshot I/O that is still running.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "return-by-death-io");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<>();
    /**
     * Weak keys let the mapping drop a state object once nothing else references it. The
     * synchronized wrapper guards access from more than one thread.
     */
    private final Map<class_18, PersistentStateReference> persistentStateReferences =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by identity, so two distinct managers that compare as equal still keep separate
     * factory maps.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    private MinecraftServer currentServer = null;
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    /**
     * Long.MIN_VALUE never equals a real tick count, so the first sleep reset always schedules a
     * save.
     */
    private long lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    private long serverTicks = 0L;
    private boolean immersivePortalsTeleportMethodResolved;
    private boolean immersivePortalsTeleportFailureLogged;
    private Method immersivePortalsTeleportEntityMethod;
    private static volatile boolean valkyrienSkiesFailureLogged;
    private static volatile boolean valkyrienSkiesTeleportFailureLogged;
    private static volatile boolean valkyrienSkiesShipyardFailureLogged;
    private static volatile boolean eurekaShipControlFailureLogged;
    private static volatile boolean eurekaMountedPlayerRepairFailureLogged;
    private static Method valkyrienIsBlockInShipyardMethod;
    private static Method valkyrienIsChunkInShipyardMethod;
    private static Method valkyrienGetLoadedShipManagingPosMethod;

    /**
     * All per-server tracking is cleared. serverTicks and the cached reflection lookups are kept.
     */
    public void shutdown() {
        this.worlds.clear();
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
        this.currentServer = null;
        this.lastPostRollbackAutoSaveCompletedTick = 0L;
        this.lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    }

    private boolean isRollbackSupportedServer(net.minecraft.server.MinecraftServer server) {
        return server != null;
    }

    /**
     * Every online player is rolled back together when this flag is set or when more than one
     * player is online. Otherwise only the dying player is rolled back.
     */
    private boolean shouldRollbackAllOnlinePlayers(net.minecraft.server.MinecraftServer server) {
        return server.method_3816() || server.method_3760().method_14571().size() > 1;
    }

    /**
     * The first join with no base snapshot captures one and returns. Later joins load runtime
     * snapshots lazily if none is active, then record this player into the active snapshot.
     */
    public void onPlayerJoin(class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return;
        }
        this.warnValkyrienSkiesReloadDriveIssue(player);
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        if (!context.state.hasBaseSnapshot) {
            this.captureSnapshot(player, SnapshotSlot.BASE, false);
            return;
        }
        if (context.getActiveRuntimeSnapshot() == null) {
            context.loadRuntimeSnapshots();
        }
        this.ensurePlayerSnapshotForActiveSnapshot(context, player);
    }

    private void warnValkyrienSkiesReloadDriveIssue(class_3222 player) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }
        String version = FabricLoader.getInstance()
                .getModContainer(VALKYRIEN_SKIES_MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        ServerMessages.sendChat(player, ServerMessages.Key.VALKYRIEN_SKIES_WARNING, version);
    }

    /**
     * In single-player mode the whole world save is scheduled after a delay. In shared mode only
     * this player's snapshot is scheduled, and it is skipped while a world save is already
     * pending, since that save will cover this player as well.
     */
    public void onBedBlockUsed(class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return;
        }
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        if (!this.shouldRollbackAllOnlinePlayers(server)) {
            this.scheduleWorldSnapshotSave(player, context, SINGLEPLAYER_BED_WORLD_SAVE_MIN_TICKS,
                    SINGLEPLAYER_BED_WORLD_SAVE_MAX_TICKS);
            return;
        }
        if (this.pendingWorldSnapshotSave != null) {
            return;
        }
        this.schedulePlayerSnapshotSave(player, context, MULTIPLAYER_BED_PLAYER_SAVE_MIN_TICKS,
                MULTIPLAYER_BED_PLAYER_SAVE_MAX_TICKS);
    }

    /**
     * Only shared mode is handled here. The tick check ensures that many players reaching the
     * sleep reset in the same tick schedule just one world save.
     */
    public void onSleepTimeResetAllowed(class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server) || !this.shouldRollbackAllOnlinePlayers(server)) {
            return;
        }
        // The field starts at Long.MIN_VALUE, so a call on tick 0 is never mistaken for a
        // duplicate.
        if (this.lastSleepWorldSnapshotScheduledTick == this.serverTicks) {
            return;
        }
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        this.lastSleepWorldSnapshotScheduledTick = this.serverTicks;
        this.scheduleWorldSnapshotSave(player, context, MULTIPLAYER_SLEEP_WORLD_SAVE_MIN_TICKS,
                MULTIPLAYER_SLEEP_WORLD_SAVE_MAX_TICKS);
    }

    /**
     * The snapshot is written back only when recordPlayerIfAbsent reports that the player was
     * newly added, so a rejoin does not trigger a rewrite.
     */
    private void ensurePlayerSnapshotForActiveSnapshot(WorldContext context, class_3222 player) {
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot != null && snapshot.recordPlayerIfAbsent(player)) {
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);
        }
    }

    /**
     * Returning false cancels the death and queues a rollback to the active runtime snapshot.
     * Returning true lets the death proceed, which happens only when there is no server or no
     * active snapshot to roll back to.
     */
    public boolean onAllowDeath(class_3222 player) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return true;
        }
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            return true;
        }
        // Kept as a mutable HashSet because later deaths during the same pending rollback add
        // their UUIDs to it through markActiveRollbackPlayerAsDeathTrigger.
        Set<UUID> deathEffectPlayerUuids = new HashSet<>(Set.of(player.method_5667()));
        PendingRollback pendingRollback;
        if (this.shouldRollbackAllOnlinePlayers(server)) {
            // When a shared rollback is already in progress, a second death does not queue another
            // one. It only joins the pending rollback as an extra death-effect target and is kept
            // alive.
            if (!this.activeRollbackPlayers.isEmpty()) {
                this.markActiveRollbackPlayerAsDeathTrigger(player);
                this.stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            // The player list is copied so the pending rollback holds a fixed list, even if
            // players join or leave before it is processed.
            List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
            // Kept as a mutable HashMap so a later death in the same rollback can replace a
            // player's amplifier.
            Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
            List<UUID> playerUuids = new ArrayList<>();
            for (class_3222 serverPlayer : players) {
                UUID playerUuid = serverPlayer.method_5667();
                // Every online player is marked as active here. From now until the rollback clears
                // them, any further death takes the early branch above.
                this.activeRollbackPlayers.add(playerUuid);
                playerUuids.add(playerUuid);
                witchFragranceAmplifiers.put(playerUuid, this.getWitchFragranceAmplifier(serverPlayer));
            }
            pendingRollback = new PendingRollback(player.method_5667(), playerUuids, context, snapshot,
                    witchFragranceAmplifiers, deathEffectPlayerUuids);
        } else {
            // Set.add returns false when this player already has a rollback in progress. That
            // makes a repeated death in the same window a no-op apart from stabilization.
            if (!this.activeRollbackPlayers.add(player.method_5667())) {
                this.markActiveRollbackPlayerAsDeathTrigger(player);
                this.stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            pendingRollback = new PendingRollback(player.method_5667(), List.of(player.method_5667()), context, snapshot,
                    Map.of(player.method_5667(), this.getWitchFragranceAmplifier(player)), deathEffectPlayerUuids);
        }
        // Stabilization runs before the rollback is queued, so the player is already out of the
        // dying state when the queue is drained.
        this.stabilizePlayerAfterCancelledDeath(player);
        this.pendingDeathRollbacks.add(pendingRollback);
        return false;
    }

    /**
     * The player's death effects and current amplifier are attached to the first pending rollback
     * that includes them. A player outside every active rollback is ignored.
     */
    private void markActiveRollbackPlayerAsDeathTrigger(class_3222 player) {
        UUID playerUuid = player.method_5667();
        if (!this.activeRollbackPlayers.contains(playerUuid)) {
            return;
        }

        for (PendingRollback pendingRollback : this.pendingDeathRollbacks) {
            if (pendingRollback.playerUuids.contains(playerUuid)) {
                pendingRollback.deathEffectPlayerUuids.add(playerUuid);
                pendingRollback.witchFragranceAmplifiers.put(playerUuid, this.getWitchFragranceAmplifier(player));
                // Only one pending rollback is updated, even if several list this player.
                return;
            }
        }
    }

    private void stabilizePlayerAfterCancelledDeath(class_3222 player) {
        // Health is set to the maximum but never below 1.0, so the cancelled death cannot leave
        // the player at zero health.
        player.method_6033(Math.max(1.0F, player.method_6063()));
        this.resetPlayerDeathVisualState(player);
        player.method_20803(0);
        player.field_6017 = 0.0F;
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.method_6012();
        player.method_14217();

        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (server != null) {
            // The updated state is pushed to the client so it stops showing the death.
            server.method_3760().method_14594(player);
        }
        ReturnByDeathMod.resetDeathVisual(player);
    }

    private void resetPlayerDeathVisualState(class_3222 player) {
        player.field_6213 = 0;
        player.field_6235 = 0;
        player.field_6008 = 0;
        player.method_18380(class_4050.field_18076);
    }

}
