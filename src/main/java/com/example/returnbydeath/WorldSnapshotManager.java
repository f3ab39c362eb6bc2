/*
 * Keeps rollback snapshots of a server's world and replays them when a player dies.
 * captureSnapshot copies the save folder into a slot folder under .return_by_death and builds a
 * RuntimeSnapshot baseline: players, world properties, block entities and entities near each
 * player, mod persistent states and Valkyrien Skies ships. The onBefore hooks then log each block,
 * entity or state the first time it changes. onAllowDeath queues a PendingRollback, and
 * onEndServerTick drains the queue, runs restoreRuntimeSnapshot in a fixed order, clears the
 * change log and schedules a fresh LATEST save. Shared state lives in per-world WorldContext
 * objects, the activeRollbackPlayers guard and the serverTicks counter that every delay is
 * measured against.
 */
package com.example.returnbydeath;
import com.example.returnbydeath.mixin.CreeperEntityAccessor;
import com.example.returnbydeath.mixin.EntityRemovedAccessor;
import com.example.returnbydeath.mixin.PersistentStateManagerAccessor;
import com.example.returnbydeath.mixin.RaidManagerAccessor;
import com.example.returnbydeath.mixin.ServerEntityManagerAccessor;
import com.example.returnbydeath.mixin.ServerWorldEntityManagerAccessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1267;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1541;
import net.minecraft.class_1548;
import net.minecraft.class_155;
import net.minecraft.class_1588;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_1948;
import net.minecraft.class_2168;
import net.minecraft.class_233;
import net.minecraft.class_2338;
import net.minecraft.class_234;
import net.minecraft.class_236;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2519;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2668;
import net.minecraft.class_2680;
import net.minecraft.class_2703;
import net.minecraft.class_2761;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3765;
import net.minecraft.class_3767;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_5218;
import net.minecraft.class_5268;
import net.minecraft.class_5321;
import net.minecraft.class_5425;
import net.minecraft.class_5483;
import net.minecraft.class_5575;
import net.minecraft.class_5579;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Instance fields hold the per-server queues, guards and timers that onServerStopped and shutdown
 * reset. Static fields cache reflective Valkyrien Skies lookups and once-per-JVM log flags, and
 * survive those resets.
 */
public class WorldSnapshotManager {
    /**
     * The two slots map to fixed directory names; BASE uses snapshot_0 and LATEST uses
     * snapshot_1.
     *
     * Each slot's directory name sits under the world's .return_by_death folder, and WorldContext
     * resolves it there.
     */
    public enum SnapshotSlot {
        /**
         * These names refer to static constants of the enclosing class, declared further down.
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

    /**
     * Built by onAllowDeath and consumed by onEndServerTick. The context and snapshot are fixed
     * when the rollback is queued, so a newer snapshot installed before the tick runs does not
     * change which one is replayed.
     */
    private static class PendingRollback {
        final UUID triggerPlayerUuid;
        final List<UUID> playerUuids;
        final WorldContext context;
        final RuntimeSnapshot snapshot;
        /**
         * Fragrance amplifier per player, read when the rollback was queued, -1 for none. Both
         * this map and deathEffectPlayerUuids are mutable because
         * markActiveRollbackPlayerAsDeathTrigger adds to them when a listed player dies again
         * while the rollback is still queued.
         */
        final Map<UUID, Integer> witchFragranceAmplifiers;
        /**
         * Only players in this set get the added fragrance stack, nausea, stress and chained-death
         * penalty; the others in playerUuids are restored without them.
         */
        final Set<UUID> deathEffectPlayerUuids;

        private PendingRollback(
                UUID triggerPlayerUuid,
                List<UUID> playerUuids,
                WorldContext context,
                RuntimeSnapshot snapshot,
                Map<UUID, Integer> witchFragranceAmplifiers,
                Set<UUID> deathEffectPlayerUuids) {
            this.triggerPlayerUuid = triggerPlayerUuid;
            this.playerUuids = playerUuids;
            this.context = context;
            this.snapshot = snapshot;
            this.witchFragranceAmplifiers = witchFragranceAmplifiers;
            this.deathEffectPlayerUuids = deathEffectPlayerUuids;
        }
    }

    /**
     * Only one world save can be pending at a time: it lives in a single field, so each new
     * schedule replaces the previous one. dueTick is counted in serverTicks.
     */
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

    /**
     * Player-only saves are keyed by UUID in pendingPlayerSnapshotSaves, so a second schedule for
     * the same player replaces the first. They only refresh that player's entry in the active
     * runtime snapshot.
     */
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
     * Mutable record of a chained-death streak. stacks counts rollbacks inside the window, and
     * expiresAtTick, in serverTicks, is pushed back with each new stack.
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
     * Delayed return of an entity's gravity flag and velocity, keyed by entity UUID.
     * remainingTicks counts down once per server tick before the stored values are put back.
     */
    private static class PendingEntityStabilization {
        final class_5321<class_1937> dimension;
        final UUID entityUuid;
        final class_243 originalVelocity;
        final boolean originalNoGravity;
        int remainingTicks;

        private PendingEntityStabilization(
                class_5321<class_1937> dimension,
                UUID entityUuid,
                class_243 originalVelocity,
                boolean originalNoGravity,
                int remainingTicks) {
            this.dimension = dimension;
            this.entityUuid = entityUuid;
            this.originalVelocity = originalVelocity;
            this.originalNoGravity = originalNoGravity;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Re-pins a rolled-back player to point each tick. The point is a copy, so later changes to
     * the snapshot's point do not move the target.
     */
    private static class PendingPlayerRollbackStabilization {
        final class_5321<class_1937> dimension;
        final UUID playerUuid;
        final SnapshotPoint point;
        int remainingTicks;

        private PendingPlayerRollbackStabilization(
                class_5321<class_1937> dimension,
                UUID playerUuid,
                SnapshotPoint point,
                int remainingTicks) {
            this.dimension = dimension;
            this.playerUuid = playerUuid;
            this.point = point;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Where a persistent state instance was seen: the dimension whose manager holds it and the id
     * it is stored under. getCachedPersistentStateLocation rechecks both before trusting the
     * entry.
     */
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
     * Written into every runtime snapshot NBT under the Version key.
     */
    private static final int RUNTIME_SNAPSHOT_VERSION = 2;
    /**
     * Chunk radius around each online player. 8 covers a 17 by 17 square, 289 chunks, whose loaded
     * block entities form the baseline.
     */
    private static final int BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS = 8;
    /**
     * The entity baseline box is the player's position grown by 128 on every axis, a cube 256
     * blocks across.
     */
    private static final double ENTITY_SNAPSHOT_RADIUS = 128.0;
    /**
     * Added on every horizontal side of each changed chunk when looking for Create contraptions: a
     * 16-wide chunk becomes a 272-wide box spanning the full world height.
     */
    private static final int CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS = 128;
    /**
     * Counted down by tickEntityStabilizations. With 2, the TNT's gravity and velocity come back
     * on the third tick after it is respawned.
     */
    private static final int TNT_STABILIZATION_TICKS = 2;
    /**
     * Ticks of re-pinning after the immediate pin in schedulePlayerRollbackStabilization, so a
     * player is placed six times in all.
     */
    private static final int PLAYER_ROLLBACK_STABILIZATION_TICKS = 5;
    /**
     * Passed to ReturnByDeathMod.freezeInput for each rolled-back player at the start of the
     * restore.
     */
    private static final int PLAYER_ROLLBACK_INPUT_FREEZE_TICKS = 10;
    /**
     * Dirty runtime snapshots are written to disk every 20 server ticks.
     */
    private static final int RUNTIME_SNAPSHOT_FLUSH_INTERVAL_TICKS = 20;
    /**
     * Post-rollback world saves fire a random 600 to 1200 ticks later, both ends included.
     */
    private static final int POST_ROLLBACK_AUTO_SAVE_MIN_TICKS = 30 * 20;
    private static final int POST_ROLLBACK_AUTO_SAVE_MAX_TICKS = 60 * 20;
    /**
     * A due world save waits until at least 100 ticks have passed since the last scheduled save
     * finished.
     */
    private static final int POST_ROLLBACK_AUTO_SAVE_COOLDOWN_TICKS = 5 * 20;
    /**
     * Bed use with single-player rollback schedules a full world save 200 to 400 ticks later.
     */
    private static final int SINGLEPLAYER_BED_WORLD_SAVE_MIN_TICKS = 10 * 20;
    private static final int SINGLEPLAYER_BED_WORLD_SAVE_MAX_TICKS = 20 * 20;
    /**
     * Sleeping in multi-player mode schedules a full world save 200 to 300 ticks later.
     */
    private static final int MULTIPLAYER_SLEEP_WORLD_SAVE_MIN_TICKS = 10 * 20;
    private static final int MULTIPLAYER_SLEEP_WORLD_SAVE_MAX_TICKS = 15 * 20;
    /**
     * Bed use in multi-player mode schedules a player-only save 100 to 200 ticks later.
     */
    private static final int MULTIPLAYER_BED_PLAYER_SAVE_MIN_TICKS = 5 * 20;
    private static final int MULTIPLAYER_BED_PLAYER_SAVE_MAX_TICKS = 10 * 20;
    /**
     * The aura and the daylight spawns both run when serverTicks is a multiple of 20.
     */
    private static final int WITCH_FRAGRANCE_AURA_INTERVAL_TICKS = 20;
    /**
     * Aura effects last 60 ticks and are renewed once 40 or fewer remain, so with a pass every 20
     * ticks they stay on while the mob is in range.
     */
    private static final int WITCH_FRAGRANCE_EFFECT_DURATION_TICKS = 3 * 20;
    private static final int WITCH_FRAGRANCE_EFFECT_REFRESH_TICKS = 2 * 20;
    /**
     * Caps the hostile buff level before the minus one in applyWitchFragranceAura, so the highest
     * amplifier given is 49.
     */
    private static final int WITCH_FRAGRANCE_MAX_HOSTILE_BUFF_LEVEL = 50;
    /**
     * Aura radius is 12 plus one per fragrance layer beyond the first.
     */
    private static final int WITCH_FRAGRANCE_BASE_RADIUS = 12;
    /**
     * Half-width of the cube around a fragranced player in which daylight spawns are counted and
     * placed.
     */
    private static final int WITCH_FRAGRANCE_SPAWN_RADIUS = 50;
    private static final int WITCH_FRAGRANCE_DAYLIGHT_SPAWN_ATTEMPTS = 4;
    /**
     * No daylight spawn is tried for a player once 16 live hostiles are already in the cube
     * reaching 50 blocks each way around them.
     */
    private static final int WITCH_FRAGRANCE_DAYLIGHT_LOCAL_HOSTILE_CAP = 16;
    /**
     * Squared distance, so spawns must be more than 24 blocks from the nearest player.
     */
    private static final double WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED = 24.0 * 24.0;
    /**
     * Every 10 fragrance layers raise the hostile buff amplifier by one.
     */
    private static final int WITCH_FRAGRANCE_BUFF_LAYER_STEP = 10;
    /**
     * The night spawn bonus grows by one tenth for each 10 layers past the first 10.
     */
    private static final int WITCH_FRAGRANCE_NIGHT_SPAWN_MULTIPLIER_STEP = 10;
    /**
     * Nausea level is capped at 5. Stacks past that only lengthen it, 20 ticks per extra stack, up
     * to 600 ticks.
     */
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_LEVEL = 5;
    private static final int DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS = 20;
    private static final int DEATH_ROLLBACK_NAUSEA_MAX_DURATION_TICKS = 30 * 20;
    private static final double DEATH_ROLLBACK_STRESS_INCREASE = 1.0;
    /**
     * A death rollback within 200 ticks of the same player's previous one adds a penalty stack,
     * and the penalty lasts 200 ticks after the newest stack.
     */
    private static final int CHAINED_DEATH_ROLLBACK_WINDOW_TICKS = 10 * 20;
    private static final int CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY_TICKS = 10 * 20;
    private static final float CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY = 1.0F;
    /**
     * Fixed id of the max-health modifier, so updateChainedDeathRollbackMaxHealthPenalty can find,
     * compare and replace its own modifier on any player.
     */
    private static final UUID CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID =
            UUID.fromString("cd7d9438-5bf7-4c08-92c4-f3b6b3183814");
    /**
     * Optional mod ids and class names are kept as strings. They are reached only through
     * FabricLoader checks, Class.forName or getClass().getName() comparisons, so this class has no
     * compile-time reference to those mods.
     */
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
    /**
     * Registry ids treated as Create contraptions; isCreateContraptionEntity also matches by class
     * name.
     */
    private static final Set<String> CREATE_CONTRAPTION_ENTITY_IDS = Set.of(
            "create:contraption",
            "create:stationary_contraption",
            "create:gantry_contraption",
            "create:carriage_contraption"
    );
    /**
     * Pretty-printed Gson instance that reads and writes SnapshotState in state.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Directory copies for captureSnapshot run here. The threads are daemons, so a running copy
     * does not keep the JVM alive.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "return-by-death-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One WorldContext per world, keyed by the absolute, normalized world root path as a string.
     */
    private final Map<String, WorldContext> worlds = new ConcurrentHashMap<>();
    /**
     * UUIDs of players already part of a queued or running rollback. onAllowDeath and
     * loadSnapshotCommand refuse to start a second rollback for them.
     */
    private final Set<UUID> activeRollbackPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Filled by onAllowDeath and drained only in onEndServerTick.
     */
    private final Queue<PendingRollback> pendingDeathRollbacks = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by entity UUID, so a second stabilization for the same entity replaces the first.
     */
    private final Map<UUID, PendingEntityStabilization> pendingEntityStabilizations = new ConcurrentHashMap<>();
    private final Map<UUID, PendingPlayerRollbackStabilization> pendingPlayerRollbackStabilizations = new ConcurrentHashMap<>();
    /**
     * Weak keys let the entries for state instances the game drops be collected. Every access also
     * synchronizes on the wrapper.
     */
    private final Map<class_18, PersistentStateReference> persistentStateReferences =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Identity map because managers are matched by instance. Each inner map links a state id to
     * the first factory seen for it.
     */
    private final Map<class_26, Map<String, Function<class_2487, ? extends class_18>>> persistentStateFactories =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Tick of each player's last death rollback, used to detect chains. Entries older than the
     * 200-tick window are pruned every tick.
     */
    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    /**
     * Skipped entirely while a world save is pending.
     */
    private final Map<UUID, PendingPlayerSnapshotSave> pendingPlayerSnapshotSaves = new ConcurrentHashMap<>();
    private PendingWorldSnapshotSave pendingWorldSnapshotSave = null;
    /**
     * Set by onServerStarted. Persistent state lookups and the penalty tick use it, and do nothing
     * while it is null.
     */
    private MinecraftServer currentServer = null;
    /**
     * serverTicks value when the last scheduled world save finished; the 100-tick cooldown is
     * measured from it.
     */
    private long lastPostRollbackAutoSaveCompletedTick = 0L;
    /**
     * Tick on which a sleep save was last scheduled. It starts at Long.MIN_VALUE so the first
     * sleep always schedules.
     */
    private long lastSleepWorldSnapshotScheduledTick = Long.MIN_VALUE;
    /**
     * Incremented once per onEndServerTick. All dueTick, expiry and window arithmetic uses this
     * counter, not world time.
     */
    private long serverTicks = 0L;
    /**
     * Set true on the first resolve attempt, success or not, so a failed lookup is not retried.
     */
    private boolean immersivePortalsTeleportMethodResolved;
    private boolean immersivePortalsTeleportFailureLogged;
    private Method immersivePortalsTeleportEntityMethod;
    /**
     * Once-per-JVM flags: each kind of reflective failure is logged the first time only.
     */
    private static volatile boolean valkyrienSkiesFailureLogged;
    private static volatile boolean valkyrienSkiesTeleportFailureLogged;
    private static volatile boolean valkyrienSkiesShipyardFailureLogged;
    private static volatile boolean eurekaShipControlFailureLogged;
    private static volatile boolean eurekaMountedPlayerRepairFailureLogged;
    /**
     * Lazily resolved, cached reflective handles into the Valkyrien Skies game utilities.
     */
    private static Method valkyrienIsBlockInShipyardMethod;
    private static Method valkyrienIsChunkInShipyardMethod;
    private static Method valkyrienGetLoadedShipManagingPosMethod;

    /**
     * Clears every queue, guard and map without writing anything to disk, unlike onServerStopped,
     * which persists first. serverTicks and the reflection caches are left as they are.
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

    /**
     * Any non-null server qualifies; callers use this as their null check.
     */
    private boolean isRollbackSupportedServer(MinecraftServer server) {
        return server != null;
    }

    /**
     * Multi-player mode is on when method_3816 is true, the case getSnapshotCommandContext treats
     * as a dedicated server, or when more than one player is listed. Otherwise only the dying
     * player is rolled back. Example: an integrated server with one player returns false; a second
     * player joining makes it true.
     */
    private boolean shouldRollbackAllOnlinePlayers(MinecraftServer server) {
        return server.method_3816() || server.method_3760().method_14571().size() > 1;
    }

    /**
     * A world with no base snapshot takes one on the first join. Otherwise the runtime snapshots
     * are loaded if needed, and the joining player gets an entry in the active one.
     */
    public void onPlayerJoin(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return;
        }
        // Sent to the joining player on every join while Valkyrien Skies is loaded.
        this.warnValkyrienSkiesReloadDriveIssue(player);
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        // validateSnapshotState has already run, so a base whose folder was deleted is captured
        // again here. The future that captureSnapshot returns is not awaited.
        if (!context.state.hasBaseSnapshot) {
            this.captureSnapshot(player, SnapshotSlot.BASE, false);
            return;
        }
        // Runtime snapshots are read lazily from their .nbt files the first time a player joins
        // after start.
        if (context.getActiveRuntimeSnapshot() == null) {
            context.loadRuntimeSnapshots();
        }
        // A player missing from the snapshot gets their current state recorded now, because
        // restorePlayer skips any player without a PlayerSnapshot.
        this.ensurePlayerSnapshotForActiveSnapshot(context, player);
    }

    /**
     * Reports the installed Valkyrien Skies version, or unknown when its container cannot be read.
     */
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
     * In single-player mode this schedules a full world save 200 to 400 ticks out, replacing any
     * pending one. In multi-player mode it only refreshes this player's entry, 100 to 200 ticks
     * out, and does nothing while a world save is pending.
     */
    public void onBedBlockUsed(class_3222 player) {
        MinecraftServer server = player.method_5682();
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
     * Multi-player only. Several players can trigger this on the same tick; the tick stamp lets
     * only the first one schedule, so the random delay is drawn once per tick.
     */
    public void onSleepTimeResetAllowed(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server) || !this.shouldRollbackAllOnlinePlayers(server)) {
            return;
        }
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
     * Adds the player to the active snapshot only if they are missing, and writes the snapshot to
     * disk at once when an entry was added.
     */
    private void ensurePlayerSnapshotForActiveSnapshot(WorldContext context, class_3222 player) {
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot != null && snapshot.recordPlayerIfAbsent(player)) {
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);
        }
    }

    /**
     * Returns true only when there is no server or no active runtime snapshot. Every other path
     * returns false after stabilizing the player, and either queues a rollback or folds this death
     * into one already pending. The restore itself runs later, in onEndServerTick.
     */
    public boolean onAllowDeath(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return true;
        }
        WorldContext context = this.getOrCreateContext(server);
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            return true;
        }
        // A mutable set, since markActiveRollbackPlayerAsDeathTrigger may add players who die
        // before the tick runs.
        Set<UUID> deathEffectPlayerUuids = new HashSet<>(Set.of(player.method_5667()));
        PendingRollback pendingRollback;
        if (this.shouldRollbackAllOnlinePlayers(server)) {
            // Any rollback in flight in this mode covers all online players, so this death is
            // merged into it instead of being queued as a second rollback.
            if (!this.activeRollbackPlayers.isEmpty()) {
                this.markActiveRollbackPlayerAsDeathTrigger(player);
                this.stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            // Each online player is guarded and their fragrance amplifier is read now, before
            // restoring replaces their data. Example: with A and B online and A dying, both UUIDs
            // enter the guard set but only A enters deathEffectPlayerUuids.
            List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
            Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
            List<UUID> playerUuids = new ArrayList<>();
            for (class_3222 serverPlayer : players) {
                UUID playerUuid = serverPlayer.method_5667();
                this.activeRollbackPlayers.add(playerUuid);
                playerUuids.add(playerUuid);
                witchFragranceAmplifiers.put(playerUuid, this.getWitchFragranceAmplifier(serverPlayer));
            }
            pendingRollback = new PendingRollback(player.method_5667(), playerUuids, context, snapshot,
                    witchFragranceAmplifiers, deathEffectPlayerUuids);
        } else {
            // add returns false when this player is already guarded, meaning a rollback for them
            // is queued, so the death is merged into it.
            if (!this.activeRollbackPlayers.add(player.method_5667())) {
                this.markActiveRollbackPlayerAsDeathTrigger(player);
                this.stabilizePlayerAfterCancelledDeath(player);
                return false;
            }
            pendingRollback = new PendingRollback(player.method_5667(), List.of(player.method_5667()), context, snapshot,
                    this.getWitchFragranceAmplifiers(List.of(player)), deathEffectPlayerUuids);
        }
        // The player is stabilized before the rollback is queued, leaving them with health of at
        // least 1 until the end-of-tick restore.
        this.stabilizePlayerAfterCancelledDeath(player);
        this.pendingDeathRollbacks.add(pendingRollback);
        return false;
    }

    /**
     * Finds the first queued rollback that lists this player, adds them to its death-effect set
     * and refreshes their amplifier from their current effect. A player outside
     * activeRollbackPlayers, or one whose rollback is no longer queued, changes nothing.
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
                return;
            }
        }
    }

    /**
     * Sets health to the larger of 1 and method_6063, the value
     * reapplyChainedDeathRollbackHealthPenalty uses as the health ceiling. It then clears
     * field_6017, method_20803 and velocity, resets the death visuals and sends the update through
     * the player list.
     */
    private void stabilizePlayerAfterCancelledDeath(class_3222 player) {
        player.method_6033(Math.max(1.0F, player.method_6063()));
        this.resetPlayerDeathVisualState(player);
        player.method_20803(0);
        player.field_6017 = 0.0F;
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.method_6012();
        player.method_14217();

        // The player-list update is skipped when the player has no server.
        MinecraftServer server = player.method_5682();
        if (server != null) {
            server.method_3760().method_14594(player);
        }
        ReturnByDeathMod.resetDeathVisual(player);
    }

    /**
     * Zeroes three timer fields and sets the pose to class_4050.field_18076. Used after a
     * cancelled death, after a restore and on every stabilization tick.
     */
    private void resetPlayerDeathVisualState(class_3222 player) {
        player.field_6213 = 0;
        player.field_6235 = 0;
        player.field_6008 = 0;
        player.method_18380(class_4050.field_18076);
    }

    /**
     * player is null for console use. anchorPlayer falls back to any online player, so a
     * console-run save still has a player to build the snapshot from.
     */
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

    /**
     * Serialized by Gson to state.json, so the field names are the JSON keys.
     * validateSnapshotState clears a slot's flag when the slot's folder is missing.
     */
    private static class SnapshotState {
        boolean hasBaseSnapshot;
        long baseTimestamp;
        SnapshotPoint basePoint;
        boolean hasLatestSnapshot;
        long latestTimestamp;
        SnapshotPoint latestPoint;

        boolean hasAnySnapshot() {
            return this.hasBaseSnapshot || this.hasLatestSnapshot;
        }

        /**
         * Prefers the latest point only when that point is also present; otherwise it falls back
         * to the base point, which can itself be null.
         */
        SnapshotPoint getActivePoint() {
            if (this.hasLatestSnapshot && this.latestPoint != null) {
                return this.latestPoint;
            }
            if (this.hasBaseSnapshot) {
                return this.basePoint;
            }
            return null;
        }

        /**
         * Unlike getActivePoint, this looks at the flags alone.
         */
        SnapshotSlot getActiveSlot() {
            if (this.hasLatestSnapshot) {
                return SnapshotSlot.LATEST;
            }
            if (this.hasBaseSnapshot) {
                return SnapshotSlot.BASE;
            }
            return null;
        }
    }

    /**
     * Position and facing, with the dimension stored as an id string so both Gson and the NBT
     * helpers can write it without registry keys.
     */
    private static class SnapshotPoint {
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * capturedAt stays 0 here; captureSnapshot and updateStateForSlot fill it in.
         */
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

        /**
         * Independent copy; a stabilization keeps its own, so nothing else can move its target.
         */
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

    /**
     * Runs its steps once per tick in a fixed order: the tick counter, Eureka seat repair, entity
     * and player stabilizations, queued death rollbacks, scheduled saves, penalty upkeep, and
     * every 20 ticks the dirty-snapshot flush, the fragrance aura and daylight spawns.
     */
    public void onEndServerTick(MinecraftServer server) {
        if (server == null || !isRollbackSupportedServer(server)) {
            return;
        }

        serverTicks++;
        tickEurekaMountedPlayerRepair(server);
        tickEntityStabilizations(server);
        // This runs before the rollbacks below, so a stabilization scheduled by this tick's
        // rollback first ticks on the next tick; restorePlayer pins the player once immediately.
        tickPlayerRollbackStabilizations(server);
        // Only process the rollbacks that were queued before this tick started
        int pendingCount = this.pendingDeathRollbacks.size();
        for (int i = 0; i < pendingCount; i++) {
            PendingRollback pendingRollback = this.pendingDeathRollbacks.poll();
            // A null poll means the queue ran dry; returning here also skips the steps after the
            // loop for this tick.
            if (pendingRollback == null) {
                return;
            }

            // Players who logged off since the rollback was queued are dropped. If none remain,
            // their guard entries are released and nothing is restored.
            List<class_3222> rollbackPlayers = getPendingRollbackPlayers(server, pendingRollback);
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
                // restoredPlayers excludes players without a PlayerSnapshot, so stress and
                // penalties only reach players who were actually moved back.
                List<class_3222> deathEffectPlayers = filterDeathEffectPlayers(restoredPlayers, pendingRollback.deathEffectPlayerUuids);
                applyDeathRollbackStress(deathEffectPlayers);
                for (class_3222 restoredPlayer : deathEffectPlayers) {
                    applyChainedDeathRollbackHealthPenalty(server, restoredPlayer);
                }
                // The new LATEST save is anchored to the first restored player and replaces any
                // pending world save.
                if (!restoredPlayers.isEmpty()) {
                    scheduleWorldSnapshotSave(restoredPlayers.get(0), pendingRollback.context, POST_ROLLBACK_AUTO_SAVE_MIN_TICKS, POST_ROLLBACK_AUTO_SAVE_MAX_TICKS);
                }
            } catch (Exception exception) {
                LOGGER.error("Runtime rollback failed for trigger player {}", pendingRollback.triggerPlayerUuid, exception);
            } finally {
                // Guards are released even when the restore throws, so a failed rollback does not
                // block later deaths.
                pendingRollback.playerUuids.forEach(activeRollbackPlayers::remove);
            }
        }

        tickPendingSnapshotSaves(server);
        tickChainedDeathRollbackHealthPenalties();

        // Persists the snapshots whose change log grew since their last write.
        if (serverTicks % RUNTIME_SNAPSHOT_FLUSH_INTERVAL_TICKS == 0L) {
            flushDirtyRuntimeSnapshots();
        }

        if (serverTicks % WITCH_FRAGRANCE_AURA_INTERVAL_TICKS == 0L) {
            applyWitchFragranceAura(server);
            tickWitchFragranceDaylightSpawns(server);
        }
    }

    /**
     * For each death-effect player, either a pending encouragement reset absorbs this rollback and
     * no stress is added, or the base increase of 1.0 goes through
     * consumeDeathRollbackStressIncrease and the result goes to changeStress.
     */
    private void applyDeathRollbackStress(List<class_3222> players) {
        for (class_3222 player : players) {
            if (ReturnByDeathMod.applyPendingEncouragementReleaseStressReset(player)) {
                continue;
            }

            double increase = ReturnByDeathMod.consumeDeathRollbackStressIncrease(player, DEATH_ROLLBACK_STRESS_INCREASE);
            ReturnByDeathMod.changeStress(player, increase);
        }
    }

    /**
     * Keeps the order of players. Returns an immutable empty list when no one should get death
     * effects, as for manual loads.
     */
    private List<class_3222> filterDeathEffectPlayers(List<class_3222> players, Set<UUID> deathEffectPlayerUuids) {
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

    /**
     * Returns 1 once the save has started; the success or failure message is sent later, when the
     * asynchronous copy ends. An anchor player is required because the runtime snapshot is built
     * from one.
     */
    public int saveLatestSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, true);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;
        class_3222 anchorPlayer = commandContext.anchorPlayer;
        WorldContext context = getOrCreateContext(server);
        // Early busy check for a friendly message; captureSnapshot repeats the check atomically.
        if (context.snapshotInProgress.get()) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_BUSY);
            return 0;
        }

        sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_SAVE_STARTED);
        // whenComplete runs on the IO thread, so feedback is handed back to the server thread
        // through execute.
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

    /**
     * Rolls back synchronously inside the command, using the active snapshot (latest when loaded,
     * else base). The empty death set means no added fragrance stack and no nausea, stress or
     * penalty, and unlike a death rollback no new save is scheduled afterward.
     */
    public int loadSnapshotCommand(class_2168 source) {
        SnapshotCommandContext commandContext = getSnapshotCommandContext(source, false);
        if (commandContext == null) {
            return 0;
        }

        MinecraftServer server = commandContext.server;
        class_3222 player = commandContext.player;
        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_MISSING);
            return 0;
        }

        // Example: with single-player rollback and the console issuing the command, the player
        // list is used, and in that mode it holds at most one player.
        List<class_3222> rollbackPlayers = getManualRollbackPlayers(server, player);
        // All-or-nothing: if any target is already in a rollback, none are claimed and the command
        // reports busy.
        if (!addActiveRollbackPlayers(rollbackPlayers)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_ROLLBACK_BUSY);
            return 0;
        }

        try {
            // The amplifiers are read now, so each player's fragrance level stays as it currently
            // is rather than as stored in the snapshot.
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
            removeActiveRollbackPlayers(rollbackPlayers);
        }
    }

    /**
     * Returns null after sending a message when the caller may not use snapshot commands. Where
     * method_3816 is true, only a source without a player passes; otherwise only a player for whom
     * isLocalHostPlayer holds passes. Example: the console on a non-dedicated server gets
     * LOCAL_HOST_ONLY through the command source.
     */
    private SnapshotCommandContext getSnapshotCommandContext(class_2168 source, boolean requireAnchorPlayer) {
        MinecraftServer server = source.method_9211();
        class_3222 player = getCommandPlayer(source);
        if (server == null || !isRollbackSupportedServer(server)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
            return null;
        }

        // Dedicated servers only allow the console; integrated servers only allow the hosting player
        if (server.method_3816()) {
            // A player issuing the command here is told by chat that it is console-only.
            if (player != null) {
                ServerMessages.sendChat(player, ServerMessages.Key.SNAPSHOT_COMMAND_DEDICATED_CONSOLE_ONLY);
                return null;
            }
        } else if (player == null || !isLocalHostPlayer(server, player)) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_LOCAL_HOST_ONLY);
            return null;
        }

        // The console borrows the first online player as anchor. Loads do not need one; saves do.
        class_3222 anchorPlayer = player != null ? player : getAnyOnlinePlayer(server);
        if (requireAnchorPlayer && anchorPlayer == null) {
            sendSnapshotCommandFeedback(source, player, ServerMessages.Key.SNAPSHOT_COMMAND_NO_ONLINE_PLAYERS);
            return null;
        }

        // Used only in log lines.
        String executorName = player == null ? "server console" : player.method_5477().getString();
        return new SnapshotCommandContext(server, player, anchorPlayer, executorName);
    }

    /**
     * Any non-player source entity, or none, yields null, and callers treat null as the console.
     */
    private class_3222 getCommandPlayer(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity instanceof class_3222 player ? player : null;
    }

    private boolean isLocalHostPlayer(MinecraftServer server, class_3222 player) {
        return server.method_19466(player.method_7334());
    }

    /**
     * First entry of the player list, or null when nobody is online.
     */
    private class_3222 getAnyOnlinePlayer(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * Multi-player mode targets everyone online. Single-player mode targets the issuing player or,
     * from the console, the player list, which in that mode has at most one entry.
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
     * Example: for targets A and B with B already guarded, A is added, B's add fails, A is removed
     * again and false is returned. A list naming the same player twice fails the same way at the
     * second entry.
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

    /**
     * Reads each player's current amplifier, -1 when the effect is absent.
     */
    private Map<UUID, Integer> getWitchFragranceAmplifiers(List<class_3222> players) {
        Map<UUID, Integer> witchFragranceAmplifiers = new HashMap<>();
        for (class_3222 player : players) {
            witchFragranceAmplifiers.put(player.method_5667(), getWitchFragranceAmplifier(player));
        }
        return witchFragranceAmplifiers;
    }

    /**
     * Players get chat messages; the console gets the message through the command source.
     */
    private void sendSnapshotCommandFeedback(class_2168 source, class_3222 player, ServerMessages.Key key) {
        if (player != null) {
            ServerMessages.sendChat(player, key);
        } else {
            source.method_9226(() -> ServerMessages.text(key), false);
        }
    }

    /**
     * Returns 1 with a confirmation when ReturnByDeathMod removed the fragrance, and 0 with a
     * not-present message otherwise.
     */
    public int clearMajoCommand(class_3222 player) {
        boolean removed = ReturnByDeathMod.clearWitchFragrance(player);

        ServerMessages.sendChat(player, removed
            ? ServerMessages.Key.WITCH_FRAGRANCE_CLEARED
            : ServerMessages.Key.WITCH_FRAGRANCE_MISSING);
        return removed ? 1 : 0;
    }

    /**
     * Logs the block at pos before it changes. The first call for a position wins, so the log
     * holds the state from before its first change since the snapshot.
     */
    public void onBeforeBlockChange(class_3218 world, class_2338 pos) {
        MinecraftServer server = world.method_8503();
        if (!isRollbackSupportedServer(server)) {
            return;
        }

        WorldContext context = getOrCreateContext(server);
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        // While a restore is running, its own block writes must not enter the change log, so they
        // are ignored.
        if (snapshot == null || snapshot.restoring) {
            return;
        }

        snapshot.recordBlockBeforeChange(world, pos);
    }

    /**
     * Explosion form: every affected position is logged in one pass, and the snapshot is marked
     * dirty once if any entry was new.
     */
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

    /**
     * Only block entities in a server world are tracked; other worlds return early.
     */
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

    /**
     * Inventories that are not block entities are not logged here.
     */
    public void onBeforeInventoryNbtChange(class_1263 inventory) {
        if (inventory instanceof class_2586 blockEntity) {
            onBeforeBlockEntityNbtChange(blockEntity);
        }
    }

    /**
     * Players are skipped because they have their own PlayerSnapshot. Other entities are logged
     * only when method_31746 holds, the same filter captureEntities applies.
     */
    public void onBeforeEntityNbtChange(class_1297 entity) {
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

    /**
     * Records a newly added non-player entity so the restore can remove it. DimensionSnapshot
     * ignores entities already in the baseline.
     */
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

    /**
     * Remembers, per manager instance and id, the first factory used to load that state;
     * restorePersistentState calls it to rebuild a live instance from snapshot NBT. Null or empty
     * arguments are ignored.
     */
    public void onPersistentStateFactoryUsed(class_26 manager, String id, Function<class_2487, ? extends class_18> factory) {
        if (manager == null || id == null || id.isEmpty() || factory == null) {
            return;
        }

        synchronized (persistentStateFactories) {
            // The synchronized block makes computeIfAbsent and putIfAbsent one step on the
            // non-concurrent inner maps.
            persistentStateFactories
                .computeIfAbsent(manager, ignored -> new HashMap<>())
                .putIfAbsent(id, factory);
        }
    }

    /**
     * Caches where a newly set state lives, so its dirty hook can find it without a scan. Nothing
     * is cached when the manager belongs to no world of currentServer.
     */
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

    /**
     * Runs before a state is marked dirty: it locates the state, drops vanilla and Valkyrien Skies
     * states, and logs the state's earlier content into the active snapshot's change log.
     */
    public void onBeforePersistentStateDirty(class_18 state) {
        if (state == null) {
            return;
        }

        PersistentStateLocation location = findPersistentStateLocation(state);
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

    /**
     * Saves a snapshot slot. The runtime snapshot is built and installed in memory at once; the
     * world folder copy, the runtime file and state.json follow on ioExecutor. BASE is never
     * overwritten once it exists, and LATEST only when overwrite is true; in those cases the
     * runtime file is just reloaded. A capture already running makes this return a completed
     * future that does nothing.
     */
    public CompletableFuture<Void> captureSnapshot(class_3222 player, SnapshotSlot slot, boolean overwrite) {
        MinecraftServer server = player.method_5682();
        if (server == null || !isRollbackSupportedServer(server)) {
            return CompletableFuture.completedFuture(null);
        }

        WorldContext context = getOrCreateContext(server);
        context.validateSnapshotState();
        SnapshotState state = context.state;
        if (slot == SnapshotSlot.BASE && state.hasBaseSnapshot) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }

        if (slot == SnapshotSlot.LATEST && state.hasLatestSnapshot && !overwrite) {
            context.loadRuntimeSnapshot(slot);
            return CompletableFuture.completedFuture(null);
        }

        // Atomic claim of the per-world busy flag; the async task's finally block releases it.
        if (!context.snapshotInProgress.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }

        // Players recorded in the previous active snapshot are inherited, so players who are
        // offline now keep their older entries.
        RuntimeSnapshot inheritedSnapshot = context.getActiveRuntimeSnapshot();
        RuntimeSnapshot runtimeSnapshot = RuntimeSnapshot.capture(player, slot, inheritedSnapshot);
        SnapshotPoint point = runtimeSnapshot.point;
        long timestamp = runtimeSnapshot.capturedAt;
        // The state.json point and the runtime snapshot carry the same wall-clock capture time.
        point.capturedAt = timestamp;
        // Serialized on this thread before going async, so the IO thread writes a fixed compound
        // and never walks the live snapshot that the hooks keep changing.
        class_2487 runtimeNbt = runtimeSnapshot.toNbt();
        // Installed before the copy finishes, so every change from this moment on is logged
        // against the new snapshot.
        context.setRuntimeSnapshot(slot, runtimeSnapshot);

        // method_39218 runs here on the calling thread and returns before the copy task is queued.
        server.method_39218(false, true, true);

        // source and the context's modPath come from the same method_27050 path, so the mod folder
        // lies inside the tree being copied and must be excluded.
        Path source = normalizePath(server.method_27050(class_5218.field_24188));
        Path target = slot == SnapshotSlot.BASE ? context.basePath : context.latestPath;
        // Skip the mod's own snapshot storage and the world lock file when copying the save
        Set<Path> excluded = new HashSet<>();
        excluded.add(context.modPath);
        excluded.add(source.resolve("session.lock"));

        // Runs on ioExecutor; an exception completes the returned future exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                // Copy into a temporary directory first so an interrupted copy never replaces the existing snapshot
                Path tempTarget = context.modPath.resolve(target.getFileName().toString() + ".tmp");
                if (Files.exists(tempTarget)) {
                    deleteDirectoryRecursively(tempTarget);
                }

                // The temp folder sits under modPath, which is excluded, so the walk never copies
                // into itself.
                copyDirectory(source, tempTarget, excluded);

                if (Files.exists(target)) {
                    deleteDirectoryRecursively(target);
                }

                // The target was deleted just before, so this move creates it fresh.
                Files.move(tempTarget, target, StandardCopyOption.REPLACE_EXISTING);
                // The runtime .nbt file is written after the folder and before state.json, so
                // state.json only flags the slot once both exist.
                context.writeRuntimeSnapshot(slot, runtimeNbt);
                updateStateForSlot(context, slot, point, timestamp);
            } catch (Exception exception) {
                throw new RuntimeException("snapshot failed", exception);
            } finally {
                // Always released, whether the copy succeeded or threw.
                context.snapshotInProgress.set(false);
            }
        }, ioExecutor);
    }

    /**
     * Single-player form: wraps one player, its amplifier and, when applyDeathEffects is set, its
     * UUID as the death set.
     */
    private List<class_3222> restoreRuntimeSnapshot(MinecraftServer server, class_3222 player, WorldContext context, RuntimeSnapshot snapshot, int witchFragranceAmplifier, boolean applyDeathEffects) {
        return restoreRuntimeSnapshot(
            server,
            List.of(player),
            context,
            snapshot,
            Map.of(player.method_5667(), witchFragranceAmplifier),
            applyDeathEffects ? Set.of(player.method_5667()) : Set.of()
        );
    }

    /**
     * Replays the snapshot over the live world in dependency order: ship controls are zeroed,
     * world properties restored, contraptions near changed blocks removed, then blocks, block
     * entities, entities, persistent states and ship transforms, and last players, so they arrive
     * in an already restored world. The change log is then cleared and saved. Returns only players
     * that had a PlayerSnapshot.
     */
    private List<class_3222> restoreRuntimeSnapshot(MinecraftServer server, List<class_3222> players, WorldContext context, RuntimeSnapshot snapshot, Map<UUID, Integer> witchFragranceAmplifiers, Set<UUID> deathEffectPlayerUuids) {
        List<class_3222> restoredPlayers = new ArrayList<>();
        // Set before any change so every onBefore hook ignores the restore's own edits; the
        // finally block resets it even if the restore throws.
        snapshot.restoring = true;

        try {
            // Every player is prepared before any world change, so open screens close and motion
            // stops before blocks around them move.
            for (class_3222 player : players) {
                ReturnByDeathMod.playRollbackFlash(player);
                ReturnByDeathMod.freezeInput(player, PLAYER_ROLLBACK_INPUT_FREEZE_TICKS);
                preparePlayerForRollback(player);
            }

            neutralizeValkyrienShipControls(server, snapshot);
            restoreWorldStates(server, snapshot);
            // Runs before restoreBlocks, while the change log is still intact; it uses the changed
            // block positions to decide where to look.
            discardLiveCreateContraptionsBeforeBlockRestore(server, snapshot);

            restoreBlocks(server, snapshot);
            restoreBlockEntities(server, snapshot);
            restoreEntities(server, snapshot);
            restorePersistentStates(server, snapshot);

            // Ship transforms are restored after the block and entity work, while the controls
            // zeroed at the start are still off.
            restoreValkyrienShips(server, snapshot);

            // A player without a PlayerSnapshot is skipped and left out of the result, which also
            // keeps them out of the fragrance, nausea, stress and penalty steps.
            for (class_3222 player : players) {
                if (restorePlayer(server, player, snapshot)) {
                    restoredPlayers.add(player);
                }
            }

            for (class_3222 player : restoredPlayers) {
                syncPlayerWorldState(player, snapshot);
                boolean applyDeathEffects = deathEffectPlayerUuids.contains(player.method_5667());
                // A player missing from the map gets -1, so a death adds the first stack (-1 + 1 =
                // 0) and otherwise the effect is simply cleared.
                restoreWitchFragrance(player, witchFragranceAmplifiers.getOrDefault(player.method_5667(), -1), applyDeathEffects);
                if (applyDeathEffects) {
                    applyDeathRollbackNausea(player);
                }
            }

            // Clearing makes the just-restored world the new starting point; later changes are
            // logged afresh against the same baseline.
            snapshot.clearChangeLog();
            // Written at once rather than left to the 20-tick flush.
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);

            // Sounds play last, after every data change.
            for (class_3222 player : restoredPlayers) {
                ReturnByDeathMod.playReloadSound(player);
            }

            return restoredPlayers;
        } finally {
            snapshot.restoring = false;
        }
    }

    /**
     * Closes open screens and zeroes velocity and field_6017; the vehicle is detached later, in
     * restorePlayer.
     */
    private void preparePlayerForRollback(class_3222 player) {
        closeOpenHandledScreen(player);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;

    }

    private void detachPlayerFromVehicle(class_3222 player) {
        if (player.method_5765()) {
            player.method_5848();
        }
    }

    /**
     * Closes only when field_7512 is a different handler from field_7498.
     */
    private void closeOpenHandledScreen(class_3222 player) {
        if (player.field_7512 != player.field_7498) {
            player.method_7346();
        }
    }

    /**
     * Dimensions the server no longer has, and snapshots without world state, are skipped.
     */
    private void restoreWorldStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null || dimensionSnapshot.worldState == null) {
                continue;
            }
            dimensionSnapshot.worldState.restore(server, world);
        }
    }

    /**
     * Uses the dimension the player is in after restorePlayer moved them, sending that dimension's
     * restored time and weather.
     */
    private void syncPlayerWorldState(class_3222 player, RuntimeSnapshot snapshot) {
        DimensionSnapshot dimensionSnapshot = snapshot.dimensions.get(player.method_51469().method_27983());
        if (dimensionSnapshot == null || dimensionSnapshot.worldState == null) {
            return;
        }

        dimensionSnapshot.worldState.syncToPlayer(player);
    }

    /**
     * The level follows fragrance layers as read after restoreWitchFragrance added the death
     * stack.
     */
    private void applyDeathRollbackNausea(class_3222 player) {
        // Nausea level follows the fragrance stacks (capped at 5); extra stacks lengthen the effect.
        int layers = Math.max(1, getWitchFragranceAmplifier(player) + 1);
        int level = Math.min(layers, DEATH_ROLLBACK_NAUSEA_MAX_LEVEL);
        // Example: amplifier 2 gives 3 layers, level 3 for 20 ticks; amplifier 9 gives 10 layers,
        // level 5 for (10 - 5 + 1) * 20 = 120 ticks; from 34 layers on, the 600-tick cap holds. No
        // fragrance gives layers max(1, 0) = 1, level 1.
        int durationTicks = layers <= DEATH_ROLLBACK_NAUSEA_MAX_LEVEL ? DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS
                : Math.min(DEATH_ROLLBACK_NAUSEA_MAX_DURATION_TICKS,
                        (layers - DEATH_ROLLBACK_NAUSEA_MAX_LEVEL + 1) * DEATH_ROLLBACK_NAUSEA_BASE_DURATION_TICKS);
        // Amplifiers are zero-based, hence level - 1.
        player.method_6092(new class_1293(class_1294.field_5916, durationTicks, level - 1, false, false, true));
    }

    /**
     * A death rollback within 200 ticks of the player's previous one adds a stack, lowers max
     * health by one per stack through the attribute modifier, and takes 1 health without going
     * below 1. Example: rollbacks at ticks 1000 and 1150 give one stack expiring at 1350; another
     * at 1300 makes two stacks expiring at 1500. The first rollback of a streak only records its
     * tick.
     */
    private void applyChainedDeathRollbackHealthPenalty(MinecraftServer server, class_3222 player) {
        UUID playerUuid = player.method_5667();
        long now = serverTicks;
        Long lastRollbackTick = lastDeathRollbackTicks.get(playerUuid);
        // A rollback within 200 ticks of the previous one adds a stack of the health penalty.
        if (lastRollbackTick != null && now - lastRollbackTick <= CHAINED_DEATH_ROLLBACK_WINDOW_TICKS) {
            ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(playerUuid);
            // An expired or missing penalty restarts from zero stacks before the increment.
            if (penaltyState == null || penaltyState.expiresAtTick <= now) {
                penaltyState = new ChainedDeathRollbackPenalty(0, now);
                chainedDeathRollbackHealthPenalties.put(playerUuid, penaltyState);
            }

            penaltyState.stacks++;
            penaltyState.expiresAtTick = now + CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY_TICKS;
            updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
            float currentHealth = player.method_6032();
            // Health never drops below 1 here; a player already at 1 gets no update sent.
            float reducedHealth = Math.max(1.0F, currentHealth - CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY);
            if (reducedHealth < currentHealth) {
                player.method_6033(reducedHealth);
                player.method_14217();
                server.method_3760().method_14594(player);
            }
        }

        // Stored on every rollback, chained or not, so the next one measures from here.
        lastDeathRollbackTicks.put(playerUuid, now);
    }

    /**
     * Keeps one modifier with the fixed id, sized to the stacks, without taking max health below
     * 1. Example: a method_6194 value of 18 with the modifier at -2 gives an unpenalized 20; 3
     * stacks ask for min(3, 19) = 3, so the modifier becomes -3. With an unpenalized 2 and 5
     * stacks, min(5, 1) = 1.
     */
    private void updateChainedDeathRollbackMaxHealthPenalty(class_3222 player, int activePenaltyCount) {
        class_1324 maxHealthAttribute = player.method_5996(class_5134.field_23716);
        if (maxHealthAttribute == null) {
            return;
        }

        class_1322 existingModifier = maxHealthAttribute.method_6199(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        if (activePenaltyCount <= 0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        // method_6194 includes this class's own modifier when its operation is field_6328, so that
        // modifier's value is taken back out to get the figure without it.
        double unpenalizedMaxHealth = maxHealthAttribute.method_6194();
        if (existingModifier != null && existingModifier.method_6182() == class_1322.class_1323.field_6328) {
            unpenalizedMaxHealth -= existingModifier.method_6186();
        }

        // The second term keeps at least 1 point of max health: the penalty is capped at
        // unpenalized - 1, or 0 when that is negative.
        double maxHealthPenalty = Math.min(activePenaltyCount * CHAINED_DEATH_ROLLBACK_HEALTH_PENALTY, Math.max(0.0, unpenalizedMaxHealth - 1.0));
        if (maxHealthPenalty <= 0.0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        // A modifier already at this value, within 0.0001, is left in place, so the per-tick
        // upkeep does not remove and re-add it every tick.
        double expectedModifierValue = -maxHealthPenalty;
        if (existingModifier != null
                && existingModifier.method_6182() == class_1322.class_1323.field_6328
                && Math.abs(existingModifier.method_6186() - expectedModifierValue) < 0.0001) {
            return;
        }

        maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        maxHealthAttribute.method_26835(new class_1322(
                CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID,
                "Chained death rollback max health penalty",
                expectedModifierValue,
                class_1322.class_1323.field_6328
        ));
    }

    /**
     * Every tick, active penalties are reasserted on online players, expired ones are removed and
     * their modifier cleared, and last-rollback stamps older than the window are dropped. Offline
     * players are skipped in both cases, but an expired entry is removed regardless.
     */
    private void tickChainedDeathRollbackHealthPenalties() {
        long now = serverTicks;
        chainedDeathRollbackHealthPenalties.entrySet().removeIf(entry -> {
            if (entry.getValue().expiresAtTick > now) {
                class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    updateChainedDeathRollbackMaxHealthPenalty(player, entry.getValue().stacks);
                }
                return false;
            }

            class_3222 player = currentServer == null ? null : currentServer.method_3760().method_14602(entry.getKey());
            if (player != null) {
                updateChainedDeathRollbackMaxHealthPenalty(player, 0);
            }
            return true;
        });
        lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > CHAINED_DEATH_ROLLBACK_WINDOW_TICKS);
    }

    /**
     * Called after the snapshot NBT is loaded into the player, which can change attribute state.
     * Re-applies an unexpired penalty and clamps health to method_6063.
     */
    private void reapplyChainedDeathRollbackHealthPenalty(class_3222 player) {
        ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(player.method_5667());
        if (penaltyState == null || penaltyState.expiresAtTick <= serverTicks) {
            return;
        }

        updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
        // Health above the new ceiling is cut down to it.
        if (player.method_6032() > player.method_6063()) {
            player.method_6033(player.method_6063());
        }
        player.method_14217();
        player.method_5682().method_3760().method_14594(player);
    }

    /**
     * Only states in the change log are touched, and Valkyrien Skies ship data is never restored
     * this way.
     */
    private void restorePersistentStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null || dimensionSnapshot.changedPersistentStates.isEmpty()) {
                continue;
            }

            class_26 manager = world.method_17983();
            for (PersistentStateSnapshot persistentStateSnapshot : dimensionSnapshot.changedPersistentStates.values()) {
                if (!shouldRestorePersistentState(persistentStateSnapshot.id)) {
                    continue;
                }
                restorePersistentState(world, manager, persistentStateSnapshot);
            }
        }
    }

    /**
     * Writes the snapshot data to the state's file, then swaps the loaded instance: rebuilt
     * through the recorded factory when possible, otherwise removed from the manager's loaded map.
     * Any exception is logged and the state is left as it ended up.
     */
    private void restorePersistentState(class_3218 world, class_26 manager, PersistentStateSnapshot snapshot) {
        Map<String, class_18> loadedStates = getLoadedPersistentStates(manager);
        try {
            if (!snapshot.existed) {
                // The state did not exist at snapshot time: drop the loaded instance and its file.
                loadedStates.remove(snapshot.id);
                deletePersistentStateFile(manager, snapshot.id);
                return;
            }

            // The file is written first, so even when the instance is only evicted, the next load
            // reads the restored data.
            writePersistentStateFile(manager, snapshot.id, snapshot.nbt);

            // Replace the loaded instance too; if it cannot be rebuilt, evict it so it reloads from the file.
            Function<class_2487, ? extends class_18> factory = getPersistentStateFactory(manager, snapshot.id);
            class_18 restoredState = null;
            if (factory != null) {
                try {
                    // The factory gets a copy, so the stored snapshot stays untouched for later
                    // rollbacks.
                    restoredState = factory.apply(snapshot.nbt.method_10553());
                } catch (Exception exception) {
                    LOGGER.warn("Failed to rebuild persistent state {} for {}; it will be reloaded lazily",
                            snapshot.id, dimensionId(world.method_27983()), exception);
                }
            }
            if (restoredState != null) {
                restoredState.method_78(false);
                loadedStates.put(snapshot.id, restoredState);
                // Recorded so the next dirty hook on this new instance resolves without a scan.
                cachePersistentStateReference(restoredState, world.method_27983(), snapshot.id);
            } else {
                loadedStates.remove(snapshot.id);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to restore persistent state {} for {}", snapshot.id, dimensionId(world.method_27983()), exception);
        }
    }

    /**
     * Skips dimensions with no recorded ships or no loaded world.
     */
    private void restoreValkyrienShips(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            restoreValkyrienShips(world, dimensionSnapshot);
        }
    }

    /**
     * Mirrors restoreValkyrienShips but only zeroes controls; the restore runs it first.
     */
    private void neutralizeValkyrienShipControls(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (dimensionSnapshot.valkyrienShips.isEmpty()) {
                continue;
            }

            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }

            neutralizeValkyrienShipControlBatch(world, dimensionSnapshot.valkyrienShips.values());
        }
    }

    /**
     * The first reflective failure ends the whole batch for this dimension and is logged once per
     * JVM; ships already handled stay neutralized.
     */
    private static void neutralizeValkyrienShipControlBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            // getById is looked up on the runtime class of the ship collection on each call.
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);

            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }
                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                // Ships whose live dimension does not match are left alone.
                if (ship != null && shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    neutralizeValkyrienShipControl(ship);
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logEurekaShipControlFailure(exception);
        }
    }

    /**
     * The seated-control setters run whenever that attachment exists; the Eureka step runs only
     * when Eureka is loaded.
     */
    private static void neutralizeValkyrienShipControl(Object ship) throws ReflectiveOperationException {
        // Zero the seated pilot's input on the ship attachment.
        Object seatedControl = getShipAttachment(ship, VS_SEATED_CONTROLLING_PLAYER_CLASS);
        if (seatedControl != null) {
            invokeSingleArgMethodIfPresent(seatedControl, "setForwardImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setLeftImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setUpImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setSprintOn", false);
            invokeSingleArgMethodIfPresent(seatedControl, "setCruise", false);
        }

        if (!FabricLoader.getInstance().isModLoaded(EUREKA_MOD_ID)) {
            return;
        }

        // Reset Eureka's power, speed, force and cruise state on its ship control attachment.
        Object eurekaControl = getShipAttachment(ship, EUREKA_SHIP_CONTROL_CLASS);
        if (eurekaControl == null) {
            return;
        }
        invokeSingleArgMethodIfPresent(eurekaControl, "setCruising", false);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerLinear", 0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerAngular", 0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setOldSpeed", 0D);
        setFieldIfPresent(eurekaControl, "controlData", null);
        setFieldIfPresent(eurekaControl, "extraForceLinear", 0D);
        setFieldIfPresent(eurekaControl, "extraForceAngular", 0D);
        setFieldIfPresent(eurekaControl, "wasCruisePressed", false);
        setFieldIfPresent(eurekaControl, "isCruising", false);
    }

    /**
     * Throws ClassNotFoundException, a ReflectiveOperationException, when the attachment class is
     * absent, and returns null when the ship has no public getAttachment(Class).
     */
    private static Object getShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method getAttachmentMethod;
        try {
            getAttachmentMethod = ship.getClass().getMethod("getAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
        return getAttachmentMethod.invoke(ship, attachmentClass);
    }

    /**
     * Same lookup pattern as getShipAttachment; a missing removeAttachment method makes this a
     * silent no-op.
     */
    private static void removeShipAttachment(Object ship, String className) throws ReflectiveOperationException {
        Class<?> attachmentClass = Class.forName(className);
        Method removeAttachmentMethod;
        try {
            removeAttachmentMethod = ship.getClass().getMethod("removeAttachment", Class.class);
        } catch (NoSuchMethodException ignored) {
            return;
        }
        removeAttachmentMethod.invoke(ship, attachmentClass);
    }

    /**
     * Calls the first public one-argument method with that name that getMethods returns, without
     * checking the parameter type; when none is found, nothing happens.
     */
    private static void invokeSingleArgMethodIfPresent(Object target, String methodName, Object value) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                method.invoke(target, value);
                return;
            }
        }
    }

    /**
     * Only fields declared on the target's exact runtime class are found; inherited fields count
     * as absent.
     */
    private static void setFieldIfPresent(Object target, String fieldName, Object value) throws ReflectiveOperationException {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (NoSuchFieldException ignored) {
            // Absent fields are skipped.
        }
    }

    /**
     * Each tick, for players riding an entity whose class name is exactly the VS ship mounting
     * class, re-marks the seat as controller and binds the player as Eureka's seated pilot. The
     * first reflective failure ends this tick's loop, and later failures are not logged again.
     */
    private void tickEurekaMountedPlayerRepair(MinecraftServer server) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) || !FabricLoader.getInstance().isModLoaded(EUREKA_MOD_ID)) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            class_1297 vehicle = player.method_5854();
            // The exact class-name comparison means subclasses of the mounting entity do not
            // match.
            if (vehicle == null || !VS_SHIP_MOUNTING_ENTITY_CLASS.equals(vehicle.getClass().getName())) {
                continue;
            }

            try {
                repairMountedEurekaShipControl(player, vehicle);
            } catch (ReflectiveOperationException | LinkageError exception) {
                logEurekaMountedPlayerRepairFailure(exception);
                return;
            }
        }
    }

    /**
     * Nothing happens when no loaded ship manages the vehicle's block position or when the ship
     * has no Eureka control attachment.
     */
    private static void repairMountedEurekaShipControl(class_3222 player, class_1297 vehicle) throws ReflectiveOperationException {
        Object ship = getValkyrienLoadedShipManagingPos(player.method_51469(), vehicle.method_24515());
        if (ship == null) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, EUREKA_SHIP_CONTROL_CLASS);
        if (eurekaControl == null) {
            return;
        }

        // Mark the mount entity as controller and bind the live player as the seated pilot.
        Method isControllerMethod = vehicle.getClass().getMethod("isController");
        // setController is called only when isController is not already true; the seated player is
        // set on every call.
        if (!Boolean.TRUE.equals(isControllerMethod.invoke(vehicle))) {
            invokeSingleArgMethodIfPresent(vehicle, "setController", true);
        }
        invokeSingleArgMethodIfPresent(eurekaControl, "setSeatedPlayer", player);
    }

    /**
     * Replaces the dimension's ship map with the ships whose claim dimension matches or is
     * unknown. If the ship collection is not Iterable, the old map is kept.
     */
    private static void captureValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        if (!FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID)) {
            return;
        }

        try {
            String dimensionId = getValkyrienDimensionId(world);
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            if (!(allShips instanceof Iterable<?> ships)) {
                return;
            }

            // Cleared only after the collection is known to be iterable.
            dimensionSnapshot.valkyrienShips.clear();
            for (Object ship : ships) {
                ValkyrienShipSnapshot shipSnapshot = ValkyrienShipSnapshot.capture(ship);
                if (shipSnapshot != null && shipSnapshot.belongsToDimension(dimensionId)) {
                    dimensionSnapshot.valkyrienShips.put(shipSnapshot.id, shipSnapshot);
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to capture Valkyrien Skies ship transforms", exception);
        }
    }

    private static void restoreValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        restoreValkyrienShipBatch(world, dimensionSnapshot.valkyrienShips.values());
    }

    /**
     * Returns how many ships were restored; any reflective failure returns 0 and also stops the
     * rest of the batch.
     */
    private static int restoreValkyrienShipBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);
            int restoredShips = 0;

            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }

                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship != null && shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    shipSnapshot.restore(world, shipWorld, ship);
                    restoredShips++;
                }
            }
            return restoredShips;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logValkyrienSkiesFailure("Failed to restore Valkyrien Skies ship transforms", exception);
            return 0;
        }
    }

    /**
     * Not cached: each call loads the class and looks the method up again.
     */
    private static Object getValkyrienShipWorld(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
        return vsGameUtilsClass.getMethod("getShipObjectWorld", class_3218.class).invoke(null, world);
    }

    private static Object getValkyrienAllShips(Object shipWorld) throws ReflectiveOperationException {
        return shipWorld.getClass().getMethod("getAllShips").invoke(shipWorld);
    }

    /**
     * String.valueOf turns a null id into the text null.
     */
    private static String getValkyrienDimensionId(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
        return String.valueOf(vsGameUtilsClass.getMethod("getDimensionId", class_1937.class).invoke(null, world));
    }

    private static Object getValkyrienLoadedShipManagingPos(class_3218 world, class_2338 pos) throws ReflectiveOperationException {
        return getValkyrienLoadedShipManagingPosMethod().invoke(null, world, pos);
    }

    /**
     * Tries three signatures in order and caches the first that exists. If none exists, the last
     * NoSuchMethodException propagates and nothing is cached.
     */
    private static Method getValkyrienLoadedShipManagingPosMethod() throws ReflectiveOperationException {
        if (valkyrienGetLoadedShipManagingPosMethod != null) {
            return valkyrienGetLoadedShipManagingPosMethod;
        }
        Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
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

    /**
     * Logs only the first failure per JVM; later ones are dropped.
     */
    private static void logValkyrienSkiesFailure(String message, Throwable exception) {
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

    /**
     * False when Valkyrien Skies is absent, an argument is null, or the reflective call fails;
     * that failure is logged once.
     */
    private static boolean isValkyrienShipyardBlock(class_3218 world, class_2338 pos) {
        if (FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) && world != null && pos != null) {
            try {
                return Boolean.TRUE.equals(getValkyrienIsBlockInShipyardMethod().invoke(null, world, pos));
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesShipyardFailure(exception);
                return false;
            }
        }
        return false;
    }

    /**
     * Chunk form of the shipyard test, with the same false results on absence or failure.
     */
    private static boolean isValkyrienShipyardChunk(class_3218 world, int chunkX, int chunkZ) {
        if (FabricLoader.getInstance().isModLoaded(VALKYRIEN_SKIES_MOD_ID) && world != null) {
            try {
                return Boolean.TRUE.equals(getValkyrienIsChunkInShipyardMethod().invoke(null, world, chunkX, chunkZ));
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesShipyardFailure(exception);
                return false;
            }
        }
        return false;
    }

    /**
     * Cached after the first successful lookup; a failed lookup is tried again on the next call.
     */
    private static Method getValkyrienIsBlockInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsBlockInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
            valkyrienIsBlockInShipyardMethod = vsGameUtilsClass.getMethod("isBlockInShipyard", class_1937.class,
                    class_2338.class);
        }
        return valkyrienIsBlockInShipyardMethod;
    }

    private static Method getValkyrienIsChunkInShipyardMethod() throws ReflectiveOperationException {
        if (valkyrienIsChunkInShipyardMethod == null) {
            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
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
     * Replaces any pending world save whatever its due tick, so a later schedule can push a save
     * back or pull it forward.
     */
    private void scheduleWorldSnapshotSave(class_3222 player, WorldContext context, int minDelayTicks,
            int maxDelayTicks) {
        int delayTicks = randomDelayTicks(minDelayTicks, maxDelayTicks);
        // Example: called at serverTicks 4000 with bounds 600 and 1200, the due tick falls between
        // 4600 and 5200.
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

    /**
     * nextInt's upper bound is exclusive, so max + 1 makes both ends reachable.
     */
    private int randomDelayTicks(int minDelayTicks, int maxDelayTicks) {
        return ThreadLocalRandom.current().nextInt(minDelayTicks, maxDelayTicks + 1);
    }

    private void tickPendingSnapshotSaves(MinecraftServer server) {
        tickWorldSnapshotSave(server);
        tickPlayerSnapshotSaves(server);
    }

    /**
     * A due save waits while the 100-tick cooldown runs, a capture is in progress, or nobody is
     * online; in each case it stays pending and is tried again next tick. Example: with the last
     * save finished at 5000 and this one due at 5050, it fires at 5100.
     */
    private void tickWorldSnapshotSave(MinecraftServer server) {
        PendingWorldSnapshotSave pendingSave = pendingWorldSnapshotSave;
        if (pendingSave != null && serverTicks >= pendingSave.dueTick) {
            if (serverTicks - lastPostRollbackAutoSaveCompletedTick >= POST_ROLLBACK_AUTO_SAVE_COOLDOWN_TICKS
                    && !pendingSave.context.snapshotInProgress.get()) {
                class_3222 player = getSnapshotAnchorPlayer(server, pendingSave.playerUuid);
                if (player == null) {
                    return;
                }
                // Cleared before the capture starts, so the same save cannot fire twice.
                pendingWorldSnapshotSave = null;
                captureSnapshot(player, SnapshotSlot.LATEST, true)
                        .whenComplete((unused, throwable) -> server.execute(() -> {
                    if (throwable != null) {
                        LOGGER.error("Scheduled world snapshot failed for player {}", player.method_5477().getString(),
                                throwable);
                        return;
                    }
                    // Recorded on the server thread, and only after a successful save; failures do
                    // not start the cooldown.
                    lastPostRollbackAutoSaveCompletedTick = serverTicks;
                }));
            }
        }
    }

    /**
     * Player saves wait while any world save is pending, since that save records every online
     * player anyway.
     */
    private void tickPlayerSnapshotSaves(MinecraftServer server) {
        if (!pendingPlayerSnapshotSaves.isEmpty() && pendingWorldSnapshotSave == null) {
            // Iterates a copy because entries are removed as they fire.
            for (PendingPlayerSnapshotSave pendingSave : new ArrayList<>(pendingPlayerSnapshotSaves.values())) {
                if (serverTicks >= pendingSave.dueTick && !pendingSave.context.snapshotInProgress.get()) {
                    class_3222 player = server.method_3760().method_14602(pendingSave.playerUuid);
                    // Removed even when the player has logged off, in which case the save is
                    // simply dropped.
                    pendingPlayerSnapshotSaves.remove(pendingSave.playerUuid);
                    if (player == null) {
                        continue;
                    }
                    capturePlayerDataSnapshot(player, pendingSave.context);
                }
            }
        }
    }

    /**
     * Prefers the scheduling player and falls back to the first online one.
     */
    private class_3222 getSnapshotAnchorPlayer(MinecraftServer server, UUID preferredPlayerUuid) {
        class_3222 player = server.method_3760().method_14602(preferredPlayerUuid);
        if (player != null) {
            return player;
        }
        // Fall back to any online player when the preferred one has left.
        List<class_3222> players = server.method_3760().method_14571();
        return players.isEmpty() ? null : players.get(0);
    }

    /**
     * Overwrites only this player's entry in the active snapshot and writes it to disk; the world
     * folder and the baseline are untouched. Skipped while a restore is running or when no
     * snapshot can be loaded.
     */
    private void capturePlayerDataSnapshot(class_3222 player, WorldContext context) {
        context.validateSnapshotState();
        RuntimeSnapshot snapshot = context.getActiveRuntimeSnapshot();
        if (snapshot == null) {
            context.loadRuntimeSnapshots();
            snapshot = context.getActiveRuntimeSnapshot();
        }
        if (snapshot != null && !snapshot.restoring) {
            snapshot.recordPlayer(player);
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);
        }
    }

    /**
     * Each position was recorded once, holding its state from before its first change, and
     * positions are written back last-recorded first. The block entity comes from the same entry,
     * with null meaning none.
     */
    private void restoreBlocks(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            List<Map.Entry<class_2338, BlockSnapshot>> entries = new ArrayList<>(dimensionSnapshot.changedBlocks.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<class_2338, BlockSnapshot> entry : entries) {
                class_2338 pos = entry.getKey();
                BlockSnapshot blockSnapshot = entry.getValue();
                // Flags 51: notify neighbors and listeners, force the state, skip drops. Its block
                // entity is restored right after, from the same snapshot entry.
                world.method_8652(pos, blockSnapshot.state, 51);
                restoreBlockEntity(world, pos, blockSnapshot.state, blockSnapshot.blockEntityNbt);
            }
        }
    }

    /**
     * Changed block entities are restored unless the baseline also has that position, because the
     * baseline pass that follows rewrites every baseline entry anyway. Baseline entries inside a
     * Valkyrien shipyard are skipped.
     */
    private void restoreBlockEntities(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.changedBlockEntities.values()) {
                if (dimensionSnapshot.blockEntities.containsKey(blockEntitySnapshot.pos)) {
                    continue;
                }
                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }
            for (BlockEntitySnapshot blockEntitySnapshot : dimensionSnapshot.blockEntities.values()) {
                if (isValkyrienShipyardBlock(world, blockEntitySnapshot.pos)) {
                    continue;
                }
                restoreBlockEntity(world, blockEntitySnapshot.pos, blockEntitySnapshot.state, blockEntitySnapshot.nbt);
            }
        }
    }

    /**
     * Null NBT removes the block entity. A Create belt is updated in place. Otherwise a new block
     * entity is built from a copy of the NBT and added; when method_11005 returns null, nothing is
     * placed.
     */
    private void restoreBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2487 nbt) {
        if (nbt == null) {
            world.method_8544(pos);
            notifyRestoredBlockEntity(world, pos, state, null);
            return;
        }
        class_2586 currentBlockEntity = world.method_8321(pos);
        if (restoreCreateBeltBlockEntity(currentBlockEntity, nbt)) {
            return;
        }
        // Built from a copy, so the stored snapshot can be replayed again.
        class_2586 blockEntity = class_2586.method_11005(pos, state, nbt.method_10553());
        if (blockEntity != null) {
            blockEntity.method_31662(world);
            world.method_8438(blockEntity);
            blockEntity.method_5431();
            notifyRestoredBlockEntity(world, pos, state, blockEntity);
        }
    }

    /**
     * Returns true for every Create belt, including when the restore fails, so belts never fall
     * through to the generic rebuild; any other block entity returns false. A structural
     * difference triggers a full read; otherwise only the Inventory compound is read into the
     * existing inventory, and a belt NBT without one is left as is.
     */
    private boolean restoreCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        if (blockEntity != null && CREATE_BELT_BLOCK_ENTITY_CLASS.equals(blockEntity.getClass().getName())) {
            if (requiresFullCreateBeltBlockEntityRestore(blockEntity, nbt)) {
                return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
            }
            if (!nbt.method_10573("Inventory", 10)) {
                return true;
            }
            try {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                // A belt with no inventory object gets the full read instead.
                if (inventory == null) {
                    return restoreFullCreateBeltBlockEntity(blockEntity, nbt);
                }
                class_2487 inventoryNbt = nbt.method_10562("Inventory").method_10553();
                Method readMethod = inventory.getClass().getMethod("read", class_2487.class);
                readMethod.invoke(inventory, inventoryNbt);
                // Pending inserts and removals are cleared after the read, so items in transit at
                // restore time do not reappear on top of the restored set.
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

    /**
     * True when belt length, index or controller flag differs from Length, Index and IsController
     * in the NBT. Example: a belt lengthened since the snapshot reports a different beltLength and
     * takes the full read. A reflective failure yields false, the inventory-only path.
     */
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
            return false;
        }
    }

    /**
     * Calls a read(compound, boolean) declared on the belt's own class with false, then clears
     * transient inventory state. Always returns true; failures are logged at debug level only.
     */
    private boolean restoreFullCreateBeltBlockEntity(class_2586 blockEntity, class_2487 nbt) {
        try {
            Method readMethod = blockEntity.getClass()
                    .getDeclaredMethod("read", class_2487.class, boolean.class);
            readMethod.setAccessible(true);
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
        return true;
    }

    /**
     * getField finds public fields only, inherited ones included.
     */
    private int getIntField(Object target, String fieldName) throws ReflectiveOperationException {
        Field field = target.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.getInt(target);
    }

    /**
     * toInsert and toRemove are emptied, and lazyClientItem is set to null unless the restored NBT
     * carries a LazyItem compound.
     */
    private void clearCreateBeltInventoryTransientState(Object inventory, class_2487 inventoryNbt)
            throws ReflectiveOperationException {
        clearListFieldIfPresent(inventory, "toInsert");
        clearListFieldIfPresent(inventory, "toRemove");
        if (!inventoryNbt.method_10573("LazyItem", 10)) {
            setCreateBeltFieldIfPresent(inventory, "lazyClientItem", null);
        }
    }

    /**
     * A field holding something other than a List is left untouched.
     */
    private void clearListFieldIfPresent(Object target, String fieldName) throws ReflectiveOperationException {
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

    /**
     * Posts method_8413 for the position with the same state as old and new and flag 3, including
     * when the block entity was removed.
     */
    private void notifyRestoredBlockEntity(class_3218 world, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        world.method_8413(pos, state, state, 3);
        // Prefer a modded "notifyUpdate" hook and fall back to "sendData" when it is absent or fails.
        if (blockEntity != null && !invokeNoArgIfPresent(blockEntity, "notifyUpdate")) {
            invokeNoArgIfPresent(blockEntity, "sendData");
        }
    }

    /**
     * True only when a public no-argument method exists and runs without throwing; any other
     * failure is logged at debug level and returns false.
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
                    methodName, target.getClass().getName(), exception);
            return false;
        }
    }

    /**
     * For each dimension with logged block changes, removes every non-player Create contraption
     * entity in boxes around the changed chunks, so none remain on top of the restored blocks.
     */
    private void discardLiveCreateContraptionsBeforeBlockRestore(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            if (!dimensionSnapshot.hasBlockRestoreTargets()) {
                continue;
            }
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            // Overlapping boxes could return the same entity twice; the UUID set makes each one
            // processed once.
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

    /**
     * Per dimension: loads the chunks involved, discards entities spawned since the snapshot,
     * resets the baseline areas to their captured entities, replaces each changed entity with its
     * snapshot, and finally calls the entity manager's method_31829. Valkyrien entities are left
     * alone throughout.
     */
    private void restoreEntities(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null) {
                continue;
            }
            prepareEntityChunksForRestore(world, dimensionSnapshot);
            for (EntitySnapshot spawnedEntity : dimensionSnapshot.spawnedEntities.values()) {
                if (spawnedEntity.isValkyrienEntity()) {
                    continue;
                }
                discardEntity(world, spawnedEntity);
            }
            // Recorded entity boxes mean those whole areas were captured. Every non-player, non-VS
            // entity in them, and every recorded UUID wherever it now is, gets discarded before the
            // recorded set is respawned.
            if (!dimensionSnapshot.entityBoxes.isEmpty()) {
                // Baseline UUIDs are discarded wherever they now are, even outside the boxes, so
                // an entity that wandered off is not duplicated when the baseline is respawned.
                for (UUID uuid : dimensionSnapshot.entityUuids) {
                    class_1297 entity = world.method_14190(uuid);
                    if (entity != null && !(entity instanceof class_3222) && !isValkyrienEntity(entity)) {
                        entity.method_31472();
                    }
                }
                for (class_238 entityBox : dimensionSnapshot.entityBoxes) {
                    List<class_1297> currentEntities = world.method_18023(class_5575.method_31795(class_1297.class),
                            entityBox,
                            candidate -> !(candidate instanceof class_3222) && !isValkyrienEntity(candidate));
                    for (class_1297 entity : currentEntities) {
                        entity.method_31472();
                    }
                }
                for (EntitySnapshot entitySnapshot : dimensionSnapshot.entities) {
                    if (entitySnapshot.isValkyrienEntity()) {
                        continue;
                    }
                    spawnEntitySnapshot(world, entitySnapshot);
                }
            }
            // recordEntityBeforeNbtChange never adds a UUID already in entityUuids, so these are
            // entities outside the baseline areas; each is discarded and respawned from its
            // snapshot.
            for (EntitySnapshot entitySnapshot : dimensionSnapshot.changedEntities.values()) {
                if (entitySnapshot.isValkyrienEntity()) {
                    continue;
                }
                discardEntity(world, entitySnapshot);
                // Contraptions are rebuilt from restored blocks, so they are not respawned here.
                if (dimensionSnapshot.hasBlockRestoreTargets() && entitySnapshot.isCreateContraptionEntity()) {
                    continue;
                }
                spawnEntitySnapshot(world, entitySnapshot);
            }
            saveEntityManager(world);
        }
    }

    /**
     * Collects the chunk of every non-Valkyrien snapshot once, loads each chunk, then pushes
     * pending entity loads so the UUID lookups that follow find entities stored there.
     */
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

        // With no chunks there is nothing to load, and the pending-entity push is skipped.
        if (chunkPositions.isEmpty()) {
            return;
        }

        for (class_1923 chunkPos : chunkPositions) {
            world.method_8497(chunkPos.field_9181, chunkPos.field_9180);
        }
        loadPendingEntityChunks(world);
    }

    /**
     * Reaches the entity manager through the accessor interfaces, calls method_31758(false) on its
     * data access, then its loadChunks.
     */
    private void loadPendingEntityChunks(class_3218 world) {
        class_5579<class_1297> entityManager = ((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager();
        ServerEntityManagerAccessor<class_1297> entityManagerAccessor = (ServerEntityManagerAccessor<class_1297>) entityManager;
        entityManagerAccessor.rollbackResurgence$getDataAccess().method_31758(false);
        entityManagerAccessor.rollbackResurgence$loadChunks();
    }

    private void saveEntityManager(class_3218 world) {
        ((ServerWorldEntityManagerAccessor) world).rollbackResurgence$getEntityManager().method_31829();
    }

    /**
     * Loads the snapshot's chunk, finds the entity by UUID, and falls back to scanning that chunk
     * column. Players are never discarded.
     */
    private void discardEntity(class_3218 world, EntitySnapshot entitySnapshot) {
        loadEntityChunk(world, entitySnapshot);
        class_1297 entity = world.method_14190(entitySnapshot.uuid);
        if (entity == null) {
            entity = findLoadedEntityInChunk(world, entitySnapshot);
        }
        if (entity != null && !(entity instanceof class_3222)) {
            entity.method_31472();
        }
    }

    /**
     * Box over the chunk's full column, from its first block to one past its last on both
     * horizontal axes. Example: chunk (2, -1) spans x 32 to 48 and z -16 to 0.
     */
    private class_1297 findLoadedEntityInChunk(class_3218 world, EntitySnapshot entitySnapshot) {
        class_1923 chunkPos = entitySnapshot.chunkPos;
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

    /**
     * Respawns from a copy of the stored NBT after death timers and non-positive health are reset;
     * the snapshot's chunk is loaded first.
     */
    private void spawnEntitySnapshot(class_3218 world, EntitySnapshot entitySnapshot) {
        loadEntityChunk(world, entitySnapshot);
        class_2487 entityNbt = entitySnapshot.nbt.method_10553();
        sanitizeLivingEntityNbt(entitySnapshot, entityNbt);
        class_1299.method_17842(entityNbt, world, entity -> {
            // Only the entity with the snapshot's UUID gets its mob target and creeper fuse state
            // back.
            if (entity.method_5667().equals(entitySnapshot.uuid)) {
                entitySnapshot.restoreRuntime(world, entity);
            }
            reviveRestoredEntityTree(entity);
            entity.method_22862();
            stabilizeRestoredTnt(world, entity);
            world.method_30736(entity);
            return entity;
        });
    }

    /**
     * Through EntityRemovedAccessor, clears the removed flag on every entity method_24204 yields
     * that reports method_31481.
     */
    private void reviveRestoredEntityTree(class_1297 entity) {
        entity.method_24204().forEach(restoredEntity -> {
            if (restoredEntity.method_31481()) {
                ((EntityRemovedAccessor) restoredEntity).rollbackResurgence$unsetRemoved();
            }
        });
    }

    // Holds grounded TNT in place for a couple of ticks, then restores its gravity and velocity
    private void stabilizeRestoredTnt(class_3218 world, class_1297 entity) {
        // Only TNT with method_24828 true and gravity not already disabled qualifies, so the
        // stored originalNoGravity is always false.
        if (!(entity instanceof class_1541) || !entity.method_24828() || entity.method_5740()) {
            return;
        }

        // Example: velocity (0.1, -0.2, 0) is stored whole; the entity holds (0.1, 0, 0) with
        // gravity off until the stored values return.
        class_243 originalVelocity = entity.method_18798();
        pendingEntityStabilizations.put(entity.method_5667(), new PendingEntityStabilization(world.method_27983(), entity.method_5667(), originalVelocity, entity.method_5740(), TNT_STABILIZATION_TICKS));
        entity.method_5875(true);
        // Only a downward component is zeroed; sideways and upward motion remain.
        if (originalVelocity.field_1351 < 0.0D) {
            entity.method_18800(originalVelocity.field_1352, 0.0D, originalVelocity.field_1350);
            entity.field_6007 = true;
        }
    }

    /**
     * An entry counts down first and is applied once remainingTicks is already 0: with 2, ticks
     * one and two bring it to 1 and 0, and tick three restores. Missing worlds or entities just
     * drop the entry.
     */
    private void tickEntityStabilizations(MinecraftServer server) {
        List<PendingEntityStabilization> pendingStabilizations = new ArrayList<>(pendingEntityStabilizations.values());
        for (PendingEntityStabilization pendingStabilization : pendingStabilizations) {
            if (pendingStabilization.remainingTicks > 0) {
                pendingStabilization.remainingTicks--;
                continue;
            }

            // Removal needs the exact entry, so a newer stabilization stored under the same UUID
            // is kept.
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

    /**
     * Asks each world context to write its dirty slots.
     */
    private void flushDirtyRuntimeSnapshots() {
        for (WorldContext context : worlds.values()) {
            context.flushDirtyRuntimeSnapshots();
        }
    }

    /**
     * For each player with fragrance, buffs live hostile mobs inside the aura box. Example:
     * amplifier 0 is 1 layer, radius 12, lure amplifier 11 and no buffs; amplifier 9 is 10 layers,
     * radius 21, lure 20 and buffs at 0; amplifier 24 is 25 layers, radius 36 and buffs at 1.
     */
    private void applyWitchFragranceAura(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
            if (fragrance == null) {
                continue;
            }

            int layers = Math.max(1, fragrance.method_5578() + 1);
            int radius = WITCH_FRAGRANCE_BASE_RADIUS + (layers - 1);
            int followRangeAmplifier = Math.max(0, radius - 1);
            // Integer division: 1 to 9 layers give 0 / 10 - 1 = -1, which means no power,
            // resistance or speed buff.
            int hostileBuffAmplifier = Math.min(layers / WITCH_FRAGRANCE_BUFF_LAYER_STEP, WITCH_FRAGRANCE_MAX_HOSTILE_BUFF_LEVEL) - 1;
            class_3218 world = player.method_51469();
            // The player's bounding box grown by radius on each side, not a sphere.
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

    /**
     * Every 20 ticks, for each fragranced player not excluded by method_7325, tries one extra
     * monster group, unless the cube reaching 50 blocks each way already holds 16 live hostiles.
     */
    private void tickWitchFragranceDaylightSpawns(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1293 fragrance = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
            if (fragrance == null || player.method_7325()) {
                continue;
            }

            class_3218 world = player.method_51469();
            // Spawns only in a dimension with sky light, by day, when difficulty is not peaceful,
            // and while doMobSpawning is on.
            if (!world.method_8597().comp_642() || !world.method_8530() || world.method_8407() == class_1267.field_5801 || !world.method_8450().method_8355(class_1928.field_19390)) {
                continue;
            }

            class_238 spawnBox = new class_238(
                player.method_23317() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23318() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23321() - WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23317() + WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23318() + WITCH_FRAGRANCE_SPAWN_RADIUS,
                player.method_23321() + WITCH_FRAGRANCE_SPAWN_RADIUS
            );
            int nearbyHostiles = world.method_18023(
                class_5575.method_31795(class_1588.class),
                spawnBox,
                hostileEntity -> hostileEntity.method_5805() && !hostileEntity.method_31481()
            ).size();

            if (nearbyHostiles >= WITCH_FRAGRANCE_DAYLIGHT_LOCAL_HOSTILE_CAP) {
                continue;
            }

            // Up to four random surface columns are tried; if none is suitable, this player is
            // skipped this pass.
            class_2338 spawnPos = findWitchFragranceDaylightSpawnPos(player);
            if (spawnPos == null) {
                continue;
            }

            spawnWitchFragranceDaylightMonster(world, spawnPos);
        }
    }

    /**
     * Picks a random monster spawn entry from the biome at pos, rolls a group size, and places
     * each member near pos at the same Y, checking each spot separately.
     */
    private void spawnWitchFragranceDaylightMonster(class_3218 world, class_2338 pos) {
        class_5483.class_1964 spawnEntry = world.method_23753(pos).comp_349().method_30966()
            .method_31004(class_1311.field_6302)
            .method_34992(world.method_8409())
            .orElse(null);
        // No entry, or an entry whose type is not in category field_6302, spawns nothing.
        if (spawnEntry == null || spawnEntry.field_9389.method_5891() != class_1311.field_6302) {
            return;
        }

        // Group size is uniform between field_9388 and field_9387 inclusive. Example: 2 and 4 give
        // 2 + nextInt(3), so 2 to 4.
        int groupSize = spawnEntry.field_9388;
        if (spawnEntry.field_9387 > spawnEntry.field_9388) {
            groupSize += world.method_8409().method_43048(spawnEntry.field_9387 - spawnEntry.field_9388 + 1);
        }

        class_1315 entityData = null;
        class_2338.class_2339 mutable = pos.method_25503();
        for (int i = 0; i < groupSize; i++) {
            // The first member uses pos itself; later ones shift x and z by the difference of two
            // draws from 0 to 8, so -8 to 8, weighted toward 0.
            if (i > 0) {
                mutable.method_10103(
                    pos.method_10263() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9),
                    pos.method_10264(),
                    pos.method_10260() + world.method_8409().method_43048(9) - world.method_8409().method_43048(9)
                );
            }

            // Each member's spot is validated; the reason string is only tested for null.
            String invalidReason = getInvalidWitchFragranceDaylightSpawnReason(world, mutable, spawnEntry.field_9389);
            if (invalidReason != null) {
                continue;
            }

            // Entity types that are not class_1308 are skipped.
            class_1297 entity = spawnEntry.field_9389.method_5883(world);
            if (!(entity instanceof class_1308 mobEntity)) {
                continue;
            }

            mobEntity.method_5808(mutable.method_10263() + 0.5, mutable.method_10264(), mutable.method_10260() + 0.5, world.method_8409().method_43057() * 360.0F, 0.0F);
            // The entry was already required to be field_6302, so this is true here and
            // method_5979 is not consulted.
            boolean skipNaturalInstanceCheck = spawnEntry.field_9389.method_5891() == class_1311.field_6302;
            boolean canSpawnWorldAccess = skipNaturalInstanceCheck || mobEntity.method_5979(world, class_3730.field_16459);
            boolean canSpawnWorldView = mobEntity.method_5957(world);
            if (canSpawnWorldAccess && canSpawnWorldView) {
                // The entityData returned for one member is passed into the next member's
                // method_5943 call.
                entityData = mobEntity.method_5943(world, world.method_8404(mutable), class_3730.field_16459, entityData, null);
                world.method_30771(mobEntity);
            }
        }
    }

    /**
     * Returns null when a spot passes, else a short reason. Checks run in order: world border, a
     * nearest player existing and more than 24 blocks away, the world spawn check, placement rules
     * for the type, the type's spawn predicate, and free space for its box. Example: a nearest
     * player 20 blocks away gives 400 ≤ 576 and is rejected.
     */
    private String getInvalidWitchFragranceDaylightSpawnReason(class_3218 world, class_2338 pos, class_1299<?> type) {
        if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
            return "world_border";
        }

        class_3222 closestPlayer = (class_3222) world.method_18459(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, -1.0, false);
        if (closestPlayer == null) {
            return "no_closest_player";
        }

        double closestPlayerDistance = closestPlayer.method_5649(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        if (closestPlayerDistance <= WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED) {
            return "too_close_to_player distanceSq=" + closestPlayerDistance;
        }

        if (world.method_43126().method_19769(class_243.method_24953(pos), 24.0)) {
            return "too_close_to_world_spawn";
        }

        if (!class_1948.method_8660(class_1317.method_6159(type), world, pos, type)) {
            return "spawn_location_blocked location=" + class_1317.method_6159(type);
        }

        // Hostile types use canHostileSpawnIgnoringDaylight; other categories use the general
        // class_1317 restriction check.
        if (type.method_5891() == class_1311.field_6302) {
            if (!canHostileSpawnIgnoringDaylight(type, world, pos)) {
                return "hostile_spawn_predicate_failed";
            }
        } else if (!class_1317.method_20638(type, world, class_3730.field_16459, pos, world.method_8409())) {
            return "spawn_restriction_failed";
        }

        if (!world.method_18026(type.method_17683(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5))) {
            return "space_not_empty";
        }

        return null;
    }

    /**
     * The unchecked cast holds because this is only reached for types in category field_6302.
     */
    @SuppressWarnings("unchecked")
    private boolean canHostileSpawnIgnoringDaylight(class_1299<?> type, class_3218 world, class_2338 pos) {
        return class_1588.method_20681((class_1299<? extends class_1588>) type, world, class_3730.field_16459, pos, world.method_8409());
    }

    /**
     * Up to four tries: x and z uniform within 50 blocks of the player's block, y from heightmap
     * field_13203. A spot fails if its center is outside this player's 50-block cube, since the
     * surface can sit more than 50 blocks above or below, if it is outside the border, or if it is
     * within 24 blocks of the nearest player.
     */
    private class_2338 findWitchFragranceDaylightSpawnPos(class_3222 player) {
        class_3218 world = player.method_51469();
        class_2338 playerPos = player.method_24515();
        for (int attempt = 0; attempt < WITCH_FRAGRANCE_DAYLIGHT_SPAWN_ATTEMPTS; attempt++) {
            int x = playerPos.method_10263() + world.method_8409().method_43048(2 * WITCH_FRAGRANCE_SPAWN_RADIUS + 1) - WITCH_FRAGRANCE_SPAWN_RADIUS;
            int z = playerPos.method_10260() + world.method_8409().method_43048(2 * WITCH_FRAGRANCE_SPAWN_RADIUS + 1) - WITCH_FRAGRANCE_SPAWN_RADIUS;
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 pos = new class_2338(x, y, z);
            if (!this.isWithinWitchFragranceSpawnRange(player, x + 0.5, y + 0.5, z + 0.5)) {
                continue;
            }
            if (world.method_8621() != null && !world.method_8621().method_11952(pos)) {
                continue;
            }

            // The nearest player may be someone other than the fragranced one.
            class_3222 closestPlayer = (class_3222) world.method_18459(x + 0.5, y, z + 0.5, -1.0, false);
            if (closestPlayer == null) {
                continue;
            }
            double closestPlayerDistance = closestPlayer.method_5649(x + 0.5, y, z + 0.5);
            if (closestPlayerDistance <= WITCH_FRAGRANCE_MIN_SPAWN_DISTANCE_SQUARED) {
                continue;
            }

            return pos;
        }
        return null;
    }

    /**
     * Lets a daylight hostile spawn happen when the world has sky light, method_8530 is true, and
     * any fragranced player has pos in range.
     */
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

    /**
     * Tests the block center against every player in the world; true when any fragranced player is
     * within 50 on all three axes.
     */
    public boolean isWithinWitchFragranceSpawnRange(class_3218 world, class_2338 pos) {
        double x = pos.method_10263() + 0.5;
        double y = pos.method_10264() + 0.5;
        double z = pos.method_10260() + 0.5;
        for (class_3222 player : world.method_18456()) {
            if (this.isWithinWitchFragranceSpawnRange(player, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any fragranced player's 50-block square overlaps the chunk horizontally.
     */
    public boolean doesChunkIntersectWitchFragranceSpawnRange(class_3218 world, class_1923 chunkPos) {
        return this.getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos) > 0;
    }

    /**
     * Returns 0 when no fragranced player reaches the chunk, else 10 plus one per 10 layers beyond
     * the first 10, using the strongest player. Example: 9 or 19 layers give 10, 20 layers give
     * 11, 55 layers give 14.
     */
    public int getWitchFragranceNightSpawnExtraPassTenths(class_3218 world, class_1923 chunkPos) {
        int layers = this.getMaxWitchFragranceLayersIntersectingChunk(world, chunkPos);
        if (layers <= 0) {
            return 0;
        }

        int bonusTenths = Math.max(0, layers / WITCH_FRAGRANCE_NIGHT_SPAWN_MULTIPLIER_STEP - 1);
        return 10 + bonusTenths;
    }

    /**
     * Horizontal overlap only: the player's x and z, plus or minus 50, must touch the chunk's
     * block range; y is ignored.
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
            if (playerX + WITCH_FRAGRANCE_SPAWN_RADIUS < minX
                || playerX - WITCH_FRAGRANCE_SPAWN_RADIUS > maxX
                || playerZ + WITCH_FRAGRANCE_SPAWN_RADIUS < minZ
                || playerZ - WITCH_FRAGRANCE_SPAWN_RADIUS > maxZ) {
                continue;
            }
            maxLayers = Math.max(maxLayers, fragrance.method_5578() + 1);
        }
        return maxLayers;
    }

    /**
     * Cube test of half-width 50 around this player; false without fragrance.
     */
    private boolean isWithinWitchFragranceSpawnRange(class_3222 player, double x, double y, double z) {
        if (player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT) == null) {
            return false;
        }
        return Math.abs(player.method_23317() - x) <= WITCH_FRAGRANCE_SPAWN_RADIUS
            && Math.abs(player.method_23318() - y) <= WITCH_FRAGRANCE_SPAWN_RADIUS
            && Math.abs(player.method_23321() - z) <= WITCH_FRAGRANCE_SPAWN_RADIUS;
    }

    /**
     * Never weakens an effect: a stronger one is kept, an equal one with more than 40 ticks left
     * is kept, and anything else is replaced by a 60-tick effect at this amplifier. Example: an
     * equal amplifier with 30 ticks left is renewed to 60.
     */
    private void applyOrRefreshStatusEffect(class_1309 entity, class_1291 effect, int amplifier) {
        class_1293 currentEffect = entity.method_6112(effect);
        if (currentEffect != null && currentEffect.method_5578() > amplifier) {
            return;
        }
        if (currentEffect != null && currentEffect.method_5578() == amplifier && currentEffect.method_5584() > WITCH_FRAGRANCE_EFFECT_REFRESH_TICKS) {
            return;
        }
        entity.method_6092(new class_1293(effect, WITCH_FRAGRANCE_EFFECT_DURATION_TICKS, amplifier, false, false, false));
    }

    /**
     * Only for living entities: zeroes DeathTime and HurtTime and lifts a Health of 0 or less to
     * 1; a missing Health tag stays missing.
     */
    private void sanitizeLivingEntityNbt(EntitySnapshot entitySnapshot, class_2487 nbt) {
        if (!entitySnapshot.livingEntity) {
            return;
        }

        nbt.method_10575("DeathTime", (short) 0);
        nbt.method_10575("HurtTime", (short) 0);
        if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
            nbt.method_10548("Health", 1.0F);
        }
    }

    /**
     * Loads the chunk recorded at snapshot time, not the one the entity is in now.
     */
    private void loadEntityChunk(class_3218 world, EntitySnapshot entitySnapshot) {
        world.method_8497(entitySnapshot.chunkPos.field_9181, entitySnapshot.chunkPos.field_9180);
    }

    /**
     * Loads the snapshot NBT into the live player while keeping their current stress, sanity and
     * mental breakdown, re-applies transferred effects and any chained-death penalty, moves them
     * to the snapshot point, resets game mode, motion and death visuals, syncs, and schedules
     * re-pinning. Returns false without touching the player when the snapshot has no entry for
     * them.
     */
    private boolean restorePlayer(final MinecraftServer server, final class_3222 player, final RuntimeSnapshot snapshot) {
        PlayerSnapshot playerSnapshot = snapshot.getPlayerSnapshot(player);
        if (playerSnapshot == null) {
            LOGGER.warn("Skipping rollback for player {} because no player snapshot is available", player.method_7334().getName());
            return false;
        }
        // A dimension the server no longer has falls back to the player's current world, still at
        // the snapshot coordinates.
        class_3218 targetWorld = server.method_3847(playerSnapshot.dimension);
        if (targetWorld == null) {
            targetWorld = player.method_51469();
        }
        // Closed again in case a screen opened since preparePlayerForRollback.
        this.closeOpenHandledScreen(player);
        class_2487 playerNbt = playerSnapshot.nbt.method_10553();
        // Sanitized on the copy, so the stored data keeps its original values.
        this.sanitizePlayerNbt(playerNbt);
        // Stress, sanity and mental breakdown survive the rollback instead of being reset from the snapshot
        double preservedStress = ((PlayerStressData)player).returnByDeath$getStress();
        double preservedSanity = ((PlayerStressData)player).returnByDeath$getSanity();
        class_1293 preservedMentalBreakdown = player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT);
        player.method_5651(playerNbt);
        ((PlayerStressData)player).returnByDeath$setStress(preservedStress);
        ((PlayerStressData)player).returnByDeath$setSanity(preservedSanity);
        this.restoreMentalBreakdown(player, preservedMentalBreakdown);
        // Runs after the snapshot NBT has been applied.
        ReturnByDeathMod.applyPendingTransferredNegativeEffects(player);
        // After the NBT load, so an active penalty is put back on top of the restored data.
        this.reapplyChainedDeathRollbackHealthPenalty(player);
        // Detached before the teleport.
        this.detachPlayerFromVehicle(player);
        SnapshotPoint point = playerSnapshot.point;
        this.teleportPlayerForRollback(player, targetWorld, point);
        // The game mode comes from the same sanitized NBT and is then announced to the player and
        // the player list.
        this.restorePlayerGameMode(server, player, playerNbt);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;
        player.method_20803(0);
        this.resetPlayerDeathVisualState(player);
        // Covers a player still at 0 or less when their NBT had no Health tag to adjust.
        if (player.method_6032() <= 0.0F) {
            player.method_6033(1.0F);
        }
        // method_34252 is called on both handlers, field_7512 and field_7498, after the NBT load.
        player.field_7512.method_34252();
        player.field_7498.method_34252();
        player.method_14217();
        player.method_7355();
        // Final push of the player's state through the player list.
        server.method_3760().method_14594(player);
        ReturnByDeathMod.resetDeathVisual(player);
        // Pins the player once now and for five more ticks.
        this.schedulePlayerRollbackStabilization(player, targetWorld.method_27983(), point);
        return true;
    }

    /**
     * Same adjustment as sanitizeLivingEntityNbt, applied without the living check since the
     * target is always a player.
     */
    private void sanitizePlayerNbt(final class_2487 nbt) {
        nbt.method_10575("DeathTime", (short)0);
        nbt.method_10575("HurtTime", (short)0);
        if (nbt.method_10545("Health") && nbt.method_10583("Health") <= 0.0F) {
            nbt.method_10548("Health", 1.0F);
        }
    }

    /**
     * No effect before the rollback means none after it, even if the snapshot NBT carried one; an
     * existing one is re-added with its icon hidden.
     */
    private void restoreMentalBreakdown(final class_3222 player, final class_1293 preservedMentalBreakdown) {
        if (preservedMentalBreakdown == null) {
            ReturnByDeathMod.clearMentalBreakdown(player);
            return;
        }
        player.method_6092(ReturnByDeathMod.copyWithHiddenMentalBreakdownIcon(preservedMentalBreakdown));
    }

    // Keeps re-pinning the player to the rollback point for a few ticks after the restore
    private void schedulePlayerRollbackStabilization(final class_3222 player, final class_5321<class_1937> dimension, final SnapshotPoint point) {
        // Replaces any stabilization already running for this player.
        PendingPlayerRollbackStabilization stabilization = new PendingPlayerRollbackStabilization(dimension, player.method_5667(), point.copy(), PLAYER_ROLLBACK_STABILIZATION_TICKS);
        this.pendingPlayerRollbackStabilizations.put(player.method_5667(), stabilization);
        this.stabilizeRolledBackPlayer(player.method_5682(), player, stabilization);
    }

    /**
     * Each tick, offline players and exhausted entries are dropped; otherwise the player is pinned
     * and the count decremented, and the entry is removed at 0. With 5, this pins on the five
     * ticks after the restore tick.
     */
    private void tickPlayerRollbackStabilizations(final MinecraftServer server) {
        List<PendingPlayerRollbackStabilization> pendingStabilizations = new ArrayList<>(this.pendingPlayerRollbackStabilizations.values());
        for (PendingPlayerRollbackStabilization pendingStabilization : pendingStabilizations) {
            class_3222 player = server.method_3760().method_14602(pendingStabilization.playerUuid);
            if (player == null || pendingStabilization.remainingTicks <= 0) {
                this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
                continue;
            }
            this.stabilizeRolledBackPlayer(server, player, pendingStabilization);
            pendingStabilization.remainingTicks--;
            if (pendingStabilization.remainingTicks <= 0) {
                this.pendingPlayerRollbackStabilizations.remove(pendingStabilization.playerUuid, pendingStabilization);
            }
        }
    }

    /**
     * In the same world, the position is set and also sent with method_14363; in another world, a
     * full teleport is done. Vehicle, motion, field_6017 and death visuals are reset each time.
     */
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
        if (player.method_51469() != targetWorld) {
            this.teleportPlayerForRollback(player, targetWorld, point);
        } else {
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
        }
        player.method_18799(class_243.field_1353);
        player.field_6007 = true;
        player.field_6017 = 0.0F;
        player.method_20803(0);
        this.resetPlayerDeathVisualState(player);
        ReturnByDeathMod.resetDeathVisual(player);
    }

    /**
     * Immersive Portals is tried only for moves between dimensions. If it fails, or the move stays
     * in one dimension, method_14251 is used.
     */
    private void teleportPlayerForRollback(final class_3222 player, final class_3218 targetWorld, final SnapshotPoint point) {
        if (player.method_51469() != targetWorld && this.tryImmersivePortalsRollbackTeleport(player, targetWorld, point)) {
            return;
        }
        player.method_14251(targetWorld, point.x, point.y, point.z, point.yaw, point.pitch);
    }

    /**
     * Calls PortalAPI.teleportEntity(entity, world, position); facing is applied afterward with
     * method_5808 and method_14363, since that call takes only a position.
     */
    private boolean tryImmersivePortalsRollbackTeleport(final class_3222 player, final class_3218 targetWorld, final SnapshotPoint point) {
        if (!FabricLoader.getInstance().isModLoaded(IMMERSIVE_PORTALS_CORE_MOD_ID)) {
            return false;
        }
        Method teleportMethod = this.resolveImmersivePortalsTeleportEntityMethod();
        if (teleportMethod == null) {
            return false;
        }
        try {
            teleportMethod.invoke(null, player, targetWorld, new class_243(point.x, point.y, point.z));
            player.method_5808(point.x, point.y, point.z, point.yaw, point.pitch);
            player.field_13987.method_14363(point.x, point.y, point.z, point.yaw, point.pitch);
            return true;
        }
        catch (ReflectiveOperationException | LinkageError exception) {
            this.logImmersivePortalsTeleportFailure(exception);
            return false;
        }
    }

    /**
     * One attempt per manager instance; the result, null included, is reused.
     */
    private Method resolveImmersivePortalsTeleportEntityMethod() {
        if (this.immersivePortalsTeleportMethodResolved) {
            return this.immersivePortalsTeleportEntityMethod;
        }
        this.immersivePortalsTeleportMethodResolved = true;
        try {
            Class<?> portalApiClass = Class.forName(IMMERSIVE_PORTALS_PORTAL_API_CLASS);
            this.immersivePortalsTeleportEntityMethod = portalApiClass.getMethod("teleportEntity", class_1297.class, class_3218.class, class_243.class);
            return this.immersivePortalsTeleportEntityMethod;
        }
        catch (ReflectiveOperationException | LinkageError exception) {
            this.logImmersivePortalsTeleportFailure(exception);
            return null;
        }
    }

    private void logImmersivePortalsTeleportFailure(final Throwable exception) {
        if (this.immersivePortalsTeleportFailureLogged) {
            return;
        }
        this.immersivePortalsTeleportFailureLogged = true;
        LOGGER.warn("Immersive Portals seamless rollback teleport is unavailable; falling back to vanilla teleport", exception);
    }

    /**
     * -1 stands for no fragrance, one below the lowest real amplifier.
     */
    private int getWitchFragranceAmplifier(final class_3222 player) {
        class_1293 effect = player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
        return effect == null ? -1 : effect.method_5578();
    }

    /**
     * Sets fragrance to the preserved level, plus one when a death adds a stack. Example: -1 with
     * a stack gives 0, 3 with a stack gives 4, and -1 without one leaves none. Clearing first
     * removes whatever level the snapshot NBT brought back.
     */
    private void restoreWitchFragrance(final class_3222 player, final int preservedAmplifier, final boolean addStack) {
        int amplifier = preservedAmplifier + (addStack ? 1 : 0);
        ReturnByDeathMod.clearWitchFragrance(player);
        if (amplifier >= 0) {
            // Duration -1 makes the effect infinite; not ambient, particles hidden, icon shown.
            player.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, amplifier, false, false, true));
        }
    }

    /**
     * method_32748 reads the mode from the NBT; the packet to the player and the player-list
     * update follow so clients see it.
     */
    private void restorePlayerGameMode(final MinecraftServer server, final class_3222 player, final class_2487 playerNbt) {
        player.method_32748(playerNbt);
        player.field_13987.method_14364(new class_2668(class_2668.field_25648, player.field_13974.method_14257().method_8379()));
        server.method_3760().method_14581(new class_2703(class_2703.class_5893.field_29137, player));
    }

    /**
     * Creates the context on first use per world folder, which loads and validates state.json.
     */
    private WorldContext getOrCreateContext(final MinecraftServer server) {
        Path worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188));
        return this.worlds.computeIfAbsent(worldRoot.toString(), key -> new WorldContext(worldRoot));
    }

    private static Path normalizePath(final Path path) {
        return path.toAbsolutePath().normalize();
    }

    /**
     * Runs on the IO thread after a successful copy; sets the slot's flag, time and point, then
     * rewrites state.json.
     */
    private void updateStateForSlot(final WorldContext context, final SnapshotSlot slot, final SnapshotPoint point, final long timestamp) {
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
        context.persistState();
    }

    /**
     * Walks the source into a list first, then copies entries in walk order, creating each
     * directory, empty ones included, before copying its files. Excluded paths and everything
     * under them are skipped. A missing source throws NoSuchFileException.
     */
    private void copyDirectory(final Path source, final Path destination, final Set<Path> excludedPaths) throws IOException {
        if (!Files.exists(source)) {
            throw new NoSuchFileException(source.toString());
        }
        try (Stream<Path> pathStream = Files.walk(source)) {
            for (Path sourcePath : pathStream.collect(Collectors.toList())) {
                Path absoluteSourcePath = WorldSnapshotManager.normalizePath(sourcePath);
                if (this.isExcludedPath(absoluteSourcePath, excludedPaths)) continue;
                // Relativized against the source as passed, so nested paths keep their structure
                // under the destination.
                Path relative = source.relativize(sourcePath);
                Path destinationPath = destination.resolve(relative);
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(destinationPath);
                    continue;
                }
                Files.createDirectories(destinationPath.getParent());
                Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * Path.startsWith compares whole name elements, so .return_by_death excludes its own contents
     * but not a sibling named .return_by_death2.
     */
    private boolean isExcludedPath(final Path sourcePath, final Set<Path> excludedPaths) {
        Path normalized = sourcePath.normalize();
        for (Path excluded : excludedPaths) {
            Path excludedRoot = WorldSnapshotManager.normalizePath(excluded);
            if (normalized.equals(excludedRoot) || normalized.startsWith(excludedRoot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse sort puts every child before its parent. Any IOException becomes a
     * RuntimeException, which fails the surrounding capture.
     */
    private static void deleteDirectoryRecursively(final Path root) {
        // Children are deleted before their parent directories
        try (Stream<Path> pathStream = Files.walk(root).sorted(Comparator.reverseOrder())) {
            for (Path path : pathStream.collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        }
        catch (IOException exception) {
            throw new RuntimeException("Failed deleting old snapshot", exception);
        }
    }

    /**
     * currentServer must be set before the persistent state hooks can resolve worlds.
     */
    public void onServerStarted(final MinecraftServer server) {
        if (!this.isRollbackSupportedServer(server)) {
            return;
        }
        this.currentServer = server;
        this.getOrCreateContext(server);
    }

    /**
     * Writes both runtime slots; onServerStopped writes them again before dropping the context.
     */
    public void onServerStopping(final MinecraftServer server) {
        this.persistContextRuntimeSnapshots(server);
    }

    /**
     * Persists, drops this world's context and resets every queue, guard and timer; currentServer
     * is cleared only if it is this server.
     */
    public void onServerStopped(final MinecraftServer server) {
        if (!this.isRollbackSupportedServer(server)) {
            return;
        }
        Path worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188));
        this.persistContextRuntimeSnapshots(server);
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
        if (this.currentServer == server) {
            this.currentServer = null;
        }
    }

    /**
     * A context that was never created is skipped; null slots are skipped inside
     * persistRuntimeSnapshot.
     */
    private void persistContextRuntimeSnapshots(final MinecraftServer server) {
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return;
        }
        Path worldRoot = WorldSnapshotManager.normalizePath(server.method_27050(class_5218.field_24188));
        WorldContext context = this.worlds.get(worldRoot.toString());
        if (context != null) {
            context.persistRuntimeSnapshots();
        }
    }

    /**
     * Cache first; on a miss, scans every world's loaded states by identity and caches the hit.
     */
    private PersistentStateLocation findPersistentStateLocation(final class_18 state) {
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
                if (entry.getValue() == state) {
                    this.cachePersistentStateReference(state, world.method_27983(), entry.getKey());
                    return new PersistentStateLocation(world, manager, entry.getKey());
                }
            }
        }
        return null;
    }

    /**
     * Trusts the cache only while the dimension still exists and its manager still maps the id to
     * this exact instance; stale entries are removed.
     */
    private PersistentStateLocation getCachedPersistentStateLocation(final class_18 state) {
        PersistentStateReference reference;
        synchronized (this.persistentStateReferences) {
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
        if (world == null) {
            synchronized (this.persistentStateReferences) {
                this.persistentStateReferences.remove(state);
            }
            return null;
        }
        class_26 manager = world.method_17983();
        // Drop the cached reference once the manager no longer holds this exact state instance
        if (WorldSnapshotManager.getLoadedPersistentStates(manager).get(reference.id) != state) {
            synchronized (this.persistentStateReferences) {
                this.persistentStateReferences.remove(state);
            }
            return null;
        }
        return new PersistentStateLocation(world, manager, reference.id);
    }

    /**
     * Matches managers by identity across the worlds of currentServer.
     */
    private class_3218 findWorldForPersistentStateManager(final class_26 manager) {
        MinecraftServer server = this.currentServer;
        if (server == null || !this.isRollbackSupportedServer(server)) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            if (world.method_17983() == manager) {
                return world;
            }
        }
        return null;
    }

    /**
     * Null arguments and empty ids are ignored.
     */
    private void cachePersistentStateReference(final class_18 state, final class_5321<class_1937> dimension, final String id) {
        if (state == null || dimension == null || id == null || id.isEmpty()) {
            return;
        }
        synchronized (this.persistentStateReferences) {
            this.persistentStateReferences.put(state, new PersistentStateReference(dimension, id));
        }
    }

    private Function<class_2487, ? extends class_18> getPersistentStateFactory(final class_26 manager, final String id) {
        synchronized (this.persistentStateFactories) {
            Map<String, Function<class_2487, ? extends class_18>> factories = this.persistentStateFactories.get(manager);
            return factories == null ? null : factories.get(id);
        }
    }

    /**
     * restorePersistentState puts into and removes from the map returned here to swap loaded
     * states.
     */
    private static Map<String, class_18> getLoadedPersistentStates(final class_26 manager) {
        return ((PersistentStateManagerAccessor)manager).rollbackResurgence$getLoadedStates();
    }

    /**
     * Ids come from .dat file names; raids.dat, for example, gives raids. A missing folder gives
     * an empty set, and a listing failure is logged and returns what was gathered so far.
     */
    private static Set<String> readPersistentStateFileIds(final class_26 manager) {
        File directory = ((PersistentStateManagerAccessor)manager).rollbackResurgence$getDirectory();
        if (directory == null || !directory.isDirectory()) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        try (Stream<Path> pathStream = Files.list(directory.toPath())) {
            pathStream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".dat")).forEach(path -> {
                String fileName = path.getFileName().toString();
                ids.add(fileName.substring(0, fileName.length() - ".dat".length()));
            });
        }
        catch (IOException exception) {
            LOGGER.warn("Failed to list persistent state directory {}", directory, exception);
        }
        return ids;
    }

    /**
     * Reads the file through the manager with the current data version and returns a copy of its
     * data compound.
     */
    private static class_2487 readPersistentStateData(final class_26 manager, final String id) throws IOException {
        class_2487 wrapper = manager.method_17923(id, class_155.method_16673().method_37912().method_38494());
        return wrapper.method_10562("data").method_10553();
    }

    /**
     * Wraps the data under the data key, stamps the wrapper with class_2512.method_48310 and
     * writes it with class_2507.method_30614, creating the folder first.
     */
    private static void writePersistentStateFile(final class_26 manager, final String id, final class_2487 data) throws IOException {
        File file = WorldSnapshotManager.persistentStateFile(manager, id);
        File parent = file.getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        class_2487 wrapper = new class_2487();
        wrapper.method_10566("data", data.method_10553());
        class_2512.method_48310(wrapper);
        class_2507.method_30614(wrapper, file);
    }

    private static void deletePersistentStateFile(final class_26 manager, final String id) throws IOException {
        Files.deleteIfExists(WorldSnapshotManager.persistentStateFile(manager, id).toPath());
    }

    /**
     * The file is <directory>/<id>.dat, the naming readPersistentStateFileIds reverses.
     */
    private static File persistentStateFile(final class_26 manager, final String id) {
        File directory = ((PersistentStateManagerAccessor)manager).rollbackResurgence$getDirectory();
        return new File(directory, id + ".dat");
    }

    /**
     * Matches by registry id, or by a class in Create's contraptions package whose name ends in
     * ContraptionEntity.
     */
    private static boolean isCreateContraptionEntity(class_1297 entity) {
        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        if (isCreateContraptionEntityId(entityId.toString())) {
            return true;
        }
        String className = entity.getClass().getName();
        return className.startsWith("com.simibubi.create.content.contraptions.")
                && className.endsWith("ContraptionEntity");
    }

    private static boolean isCreateContraptionEntityId(String entityId) {
        return CREATE_CONTRAPTION_ENTITY_IDS.contains(entityId);
    }

    /**
     * Matches the valkyrienskies namespace or any class under org.valkyrienskies.
     */
    private static boolean isValkyrienEntity(class_1297 entity) {
        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        if (isValkyrienEntityId(entityId.toString())) {
            return true;
        }
        return entity.getClass().getName().startsWith("org.valkyrienskies.");
    }

    private static boolean isValkyrienEntityId(String entityId) {
        return entityId != null && entityId.startsWith("valkyrienskies:");
    }

    /**
     * Only mod states are captured: empty ids, Valkyrien Skies states and any class in a
     * net.minecraft package are refused.
     */
    private static boolean shouldCapturePersistentState(String id, class_18 state) {
        if (id == null || id.isEmpty() || state == null) {
            return false;
        }
        if (isValkyrienPersistentState(id, state)) {
            return false;
        }
        return !state.getClass().getName().startsWith("net.minecraft.");
    }

    private static boolean shouldRestorePersistentState(String id) {
        return !isValkyrienPersistentStateId(id);
    }

    private static boolean isValkyrienPersistentState(String id, class_18 state) {
        if (isValkyrienPersistentStateId(id)) {
            return true;
        }
        return state.getClass().getName().startsWith("org.valkyrienskies.");
    }

    private static boolean isValkyrienPersistentStateId(String id) {
        return VALKYRIEN_SHIP_DATA_PERSISTENT_STATE_ID.equals(id);
    }

    /**
     * One player's restore target: UUID, dimension key, point and a full NBT copy.
     */
    private static class PlayerSnapshot {
        final UUID uuid;
        final class_5321<class_1937> dimension;
        final SnapshotPoint point;
        final class_2487 nbt;

        private PlayerSnapshot(UUID uuid, class_5321<class_1937> dimension, SnapshotPoint point, class_2487 nbt) {
            this.uuid = uuid;
            this.dimension = dimension;
            this.point = point;
            this.nbt = nbt;
        }

        /**
         * The NBT is written into a fresh compound and copied again.
         */
        static PlayerSnapshot capture(class_3222 player) {
            return new PlayerSnapshot(
                    player.method_5667(),
                    player.method_51469().method_27983(),
                    SnapshotPoint.of(player),
                    player.method_5647(new class_2487()).method_10553());
        }

        /**
         * Deep copy, so an inheriting snapshot shares no mutable NBT or points.
         */
        PlayerSnapshot copy() {
            return new PlayerSnapshot(uuid, dimension, point.copy(), nbt.method_10553());
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_25927("Uuid", uuid);
            compound.method_10582("Dimension", dimensionId(dimension));
            compound.method_10566("Point", writeSnapshotPoint(point));
            compound.method_10566("Player", nbt.method_10553());
            return compound;
        }

        /**
         * Reverses toNbt key for key.
         */
        static PlayerSnapshot fromNbt(class_2487 nbt) {
            SnapshotPoint point = readSnapshotPoint(nbt.method_10562("Point"));
            return new PlayerSnapshot(
                    nbt.method_25926("Uuid"),
                    worldKey(nbt.method_10558("Dimension")),
                    point,
                    nbt.method_10562("Player").method_10553());
        }
    }

    /**
     * dimensionId and worldKey round-trip a dimension key through its id string.
     */
    private static String dimensionId(class_5321<class_1937> dimension) {
        return dimension.method_29177().toString();
    }

    private static class_5321<class_1937> worldKey(String id) {
        return class_5321.method_29179(class_7924.field_41223, new class_2960(id));
    }

    /**
     * Writes Dimension, X, Y, Z, Yaw, Pitch and CapturedAt, read back by readSnapshotPoint.
     */
    private static class_2487 writeSnapshotPoint(SnapshotPoint point) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Dimension", point.dimension);
        nbt.method_10549("X", point.x);
        nbt.method_10549("Y", point.y);
        nbt.method_10549("Z", point.z);
        nbt.method_10548("Yaw", point.yaw);
        nbt.method_10548("Pitch", point.pitch);
        nbt.method_10544("CapturedAt", point.capturedAt);
        return nbt;
    }

    private static SnapshotPoint readSnapshotPoint(class_2487 nbt) {
        SnapshotPoint point = new SnapshotPoint();
        point.dimension = nbt.method_10558("Dimension");
        point.x = nbt.method_10574("X");
        point.y = nbt.method_10574("Y");
        point.z = nbt.method_10574("Z");
        point.yaw = nbt.method_10583("Yaw");
        point.pitch = nbt.method_10583("Pitch");
        point.capturedAt = nbt.method_10537("CapturedAt");
        return point;
    }

    /**
     * Six doubles, min then max, read back by readBox.
     */
    private static class_2487 writeBox(class_238 box) {
        class_2487 nbt = new class_2487();
        nbt.method_10549("MinX", box.field_1323);
        nbt.method_10549("MinY", box.field_1322);
        nbt.method_10549("MinZ", box.field_1321);
        nbt.method_10549("MaxX", box.field_1320);
        nbt.method_10549("MaxY", box.field_1325);
        nbt.method_10549("MaxZ", box.field_1324);
        return nbt;
    }

    private static class_238 readBox(class_2487 nbt) {
        return new class_238(
                nbt.method_10574("MinX"),
                nbt.method_10574("MinY"),
                nbt.method_10574("MinZ"),
                nbt.method_10574("MaxX"),
                nbt.method_10574("MaxY"),
                nbt.method_10574("MaxZ"));
    }

    private static class_2487 writeVec3d(class_243 vec) {
        class_2487 nbt = new class_2487();
        nbt.method_10549("X", vec.field_1352);
        nbt.method_10549("Y", vec.field_1351);
        nbt.method_10549("Z", vec.field_1350);
        return nbt;
    }

    private static class_243 readVec3d(class_2487 nbt) {
        return new class_243(
                nbt.method_10574("X"),
                nbt.method_10574("Y"),
                nbt.method_10574("Z"));
    }

    /**
     * Public no-argument method, by name, on the runtime class.
     */
    private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        return target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * The result must be a Number, else a ClassCastException is thrown.
     */
    private static double invokeDoubleNoArg(Object target, String methodName) throws ReflectiveOperationException {
        return ((Number) invokeNoArg(target, methodName)).doubleValue();
    }

    /**
     * Null when there is no block entity; otherwise a copy of method_38243 with Create belt items
     * still in flight merged in.
     */
    private static class_2487 captureBlockEntityNbt(class_2586 blockEntity) {
        if (blockEntity == null) {
            return null;
        }
        class_2487 nbt = blockEntity.method_38243().method_10553();
        mergeCreateBeltPendingItemsIntoSnapshot(blockEntity, nbt);
        return nbt;
    }

    /**
     * Only Create belts whose NBT has an Inventory compound are adjusted. The Items list is
     * rebuilt as the live items minus pending removals plus pending inserts, in belt order, and
     * written into the snapshot NBT only.
     */
    @SuppressWarnings("unchecked")
    private static void mergeCreateBeltPendingItemsIntoSnapshot(class_2586 blockEntity, class_2487 blockEntityNbt) {
            if (!CREATE_BELT_BLOCK_ENTITY_CLASS.equals(blockEntity.getClass().getName())) {
                return;
            }
            if (!blockEntityNbt.method_10573("Inventory", 10)) {
                return;
            }
            try {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                if (inventory == null) {
                    return;
                }
                Field itemsField = inventory.getClass().getDeclaredField("items");
                Field toInsertField = inventory.getClass().getDeclaredField("toInsert");
                Field toRemoveField = inventory.getClass().getDeclaredField("toRemove");
                Field beltMovementPositiveField = inventory.getClass().getDeclaredField("beltMovementPositive");
                itemsField.setAccessible(true);
                toInsertField.setAccessible(true);
                toRemoveField.setAccessible(true);
                beltMovementPositiveField.setAccessible(true);

                List<Object> items = (List<Object>) itemsField.get(inventory);
                List<Object> toInsert = (List<Object>) toInsertField.get(inventory);
                Collection<Object> toRemove = (Collection<Object>) toRemoveField.get(inventory);
                // With nothing pending to insert or remove, the NBT from method_38243 is kept as
                // is.
                if ((toInsert == null || toInsert.isEmpty()) && (toRemove == null || toRemove.isEmpty())) {
                    return;
                }

                // Works on a new list, so the belt's live inventory is not changed.
                List<Object> snapshotItems = new ArrayList<>(items);
                if (toRemove != null && !toRemove.isEmpty()) {
                    // removeAll matches by equals.
                    snapshotItems.removeAll(toRemove);
                }
                if (toInsert != null && !toInsert.isEmpty()) {
                    boolean beltMovementPositive = beltMovementPositiveField.getBoolean(inventory);
                    for (Object transportedItem : toInsert) {
                        insertCreateBeltSnapshotItem(snapshotItems, transportedItem, beltMovementPositive);
                    }
                }

                // Items that fail to serialize are left out.
                class_2499 itemsNbt = new class_2499();
                for (Object transportedItem : snapshotItems) {
                    class_2487 itemNbt = serializeCreateTransportedItem(transportedItem);
                    if (itemNbt != null) {
                        itemsNbt.add(itemNbt);
                    }
                }

                // Replaces Items in the snapshot's Inventory compound; any earlier exception
                // leaves the NBT as first written.
                blockEntityNbt.method_10562("Inventory").method_10566("Items", itemsNbt);
            } catch (Exception exception) {
                LOGGER.debug("Failed to merge Create belt pending items into snapshot at {}", blockEntity.method_11016(), exception);
            }
        }

    /**
     * Inserts before the first item for which (compare > 0) equals beltMovementPositive. Example,
     * positive direction: existing compares of -1, -1 and 1 put the new item at index 2, keeping
     * ascending order; negative flips it to descending. With no match, it is appended.
     */
    private static void insertCreateBeltSnapshotItem(List<Object> items, Object newItem, boolean beltMovementPositive) {
            int index = 0;
            for (Object item : items) {
                if (compareCreateTransportedItems(item, newItem) > 0 == beltMovementPositive) {
                    break;
                }
                index++;
            }
            items.add(index, newItem);
        }

    /**
     * compareTo is looked up with the other item's exact runtime class as its parameter. Any
     * failure counts as 0, which appends in the positive direction and inserts at the front in the
     * negative one.
     */
    private static int compareCreateTransportedItems(Object item, Object otherItem) {
        try {
            Method compareToMethod = item.getClass().getMethod("compareTo", otherItem.getClass());
            return ((Number) compareToMethod.invoke(item, otherItem)).intValue();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Serializes a fullCopy when the item offers one, else the item itself; only a class_2487
     * result is kept, as a copy.
     */
    private static class_2487 serializeCreateTransportedItem(Object transportedItem) {
        try {
            Object itemToSerialize = transportedItem;
            try {
                itemToSerialize = transportedItem.getClass().getMethod("fullCopy").invoke(transportedItem);
            } catch (NoSuchMethodException ignored) {
            }
            Object serialized = itemToSerialize.getClass().getMethod("serializeNBT").invoke(itemToSerialize);
            return serialized instanceof class_2487 nbt ? nbt.method_10553() : null;
        } catch (Exception exception) {
            LOGGER.debug("Failed to serialize Create belt transported item", exception);
            return null;
        }
    }

    /**
     * Online players only, in queued order.
     */
    private List<class_3222> getPendingRollbackPlayers(MinecraftServer server, PendingRollback pendingRollback) {
        List<class_3222> players = new ArrayList<>();
        for (UUID playerUuid : pendingRollback.playerUuids) {
            class_3222 player = server.method_3760().method_14602(playerUuid);
            if (player != null) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * In-memory baseline plus change log for one slot. point, playerNbt and dimension belong to
     * the capturing player; players and dimensions hold the rest. restoring mutes the hooks, and
     * dirty marks a pending write.
     */
    private static class RuntimeSnapshot {
        final SnapshotSlot slot;
        final long capturedAt;
        final class_5321<class_1937> dimension;
        final SnapshotPoint point;
        final class_2487 playerNbt;
        /**
         * Insertion-ordered, so players serialize in a stable order.
         */
        final Map<UUID, PlayerSnapshot> players;
        final Map<class_5321<class_1937>, DimensionSnapshot> dimensions;
        boolean restoring;
        boolean dirty;

        /**
         * capturedAt is wall-clock milliseconds, unlike the tick-based timers elsewhere.
         */
        private RuntimeSnapshot(SnapshotSlot slot, class_3222 player) {
            this.slot = slot;
            this.capturedAt = System.currentTimeMillis();
            this.dimension = player.method_51469().method_27983();
            this.point = SnapshotPoint.of(player);
            this.playerNbt = player.method_5647(new class_2487()).method_10553();
            this.players = new LinkedHashMap<>();
            // The capturing player gets an entry here, so a captured snapshot never has an empty
            // players map; getPlayerSnapshot's fallback only applies to a loaded snapshot whose
            // Players list was empty.
            this.putPlayerSnapshot(player);
            this.dimensions = new HashMap<>();
            this.dirty = false;
        }

        private RuntimeSnapshot(SnapshotSlot slot, long capturedAt, class_5321<class_1937> dimension,
                SnapshotPoint point, class_2487 playerNbt, Map<UUID, PlayerSnapshot> players,
                Map<class_5321<class_1937>, DimensionSnapshot> dimensions) {
            this.slot = slot;
            this.capturedAt = capturedAt;
            this.dimension = dimension;
            this.point = point;
            this.playerNbt = playerNbt;
            this.players = players;
            this.dimensions = dimensions;
            this.dirty = false;
        }

        /**
         * Builds a new snapshot: the anchor player first, older player entries inherited, every
         * online player refreshed, world properties, persistent states and ships for each loaded
         * world, then block entities and entity boxes around each online player. With no server,
         * only the anchor's surroundings are captured.
         */
        static RuntimeSnapshot capture(class_3222 player, SnapshotSlot slot, RuntimeSnapshot inheritedSnapshot) {
            RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, player);
            if (inheritedSnapshot != null) {
                snapshot.inheritPlayerSnapshots(inheritedSnapshot);
            }

            MinecraftServer server = player.method_5682();
            if (server != null) {
                // Online players overwrite inherited entries, so only offline players keep older
                // data.
                for (class_3222 serverPlayer : server.method_3760().method_14571()) {
                    snapshot.putPlayerSnapshot(serverPlayer);
                }

                for (class_3218 serverWorld : server.method_3738()) {
                    DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(serverWorld);
                    dimensionSnapshot.captureWorldState(serverWorld);
                }
            }

            // Runs after every world's state is recorded: one chunk square and one entity box per
            // player, with overlaps merged by position and by UUID.
            if (server != null) {
                for (class_3222 serverPlayer : server.method_3760().method_14571()) {
                    class_3218 world = serverPlayer.method_51469();
                    DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
                    dimensionSnapshot.captureBlockEntities(world, new class_1923(serverPlayer.method_24515()), BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS);
                    dimensionSnapshot.captureEntities(world, serverPlayer, ENTITY_SNAPSHOT_RADIUS);
                }
            } else {
                class_3218 world = player.method_51469();
                DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
                dimensionSnapshot.captureBlockEntities(world, new class_1923(player.method_24515()), BLOCK_ENTITY_SNAPSHOT_CHUNK_RADIUS);
                dimensionSnapshot.captureEntities(world, player, ENTITY_SNAPSHOT_RADIUS);
            }

            return snapshot;
        }

        private DimensionSnapshot getOrCreateDimension(class_3218 world) {
            return dimensions.computeIfAbsent(world.method_27983(), DimensionSnapshot::new);
        }

        /**
         * Copies, so the new snapshot can change without affecting the old one.
         */
        private void inheritPlayerSnapshots(RuntimeSnapshot inheritedSnapshot) {
            for (PlayerSnapshot playerSnapshot : inheritedSnapshot.players.values()) {
                players.put(playerSnapshot.uuid, playerSnapshot.copy());
            }
        }

        private void putPlayerSnapshot(class_3222 player) {
            players.put(player.method_5667(), PlayerSnapshot.capture(player));
        }

        /**
         * Always overwrites; recordPlayerIfAbsent keeps an existing entry instead.
         */
        void recordPlayer(class_3222 player) {
            putPlayerSnapshot(player);
            dirty = true;
        }

        boolean recordPlayerIfAbsent(class_3222 player) {
            if (players.containsKey(player.method_5667())) {
                return false;
            }
            putPlayerSnapshot(player);
            dirty = true;
            return true;
        }

        /**
         * Null when this player has no entry but others do; restorePlayer then skips them.
         */
        PlayerSnapshot getPlayerSnapshot(class_3222 player) {
            PlayerSnapshot playerSnapshot = players.get(player.method_5667());
            if (playerSnapshot != null) {
                return playerSnapshot;
            }
            // Snapshots without a player list fall back to the main player's data
            if (players.isEmpty()) {
                return new PlayerSnapshot(player.method_5667(), dimension, point, playerNbt.method_10553());
            }
            return null;
        }

        /**
         * The record methods set dirty only when an entry was new, so repeated edits to one thing
         * cost a single write.
         */
        void recordBlockBeforeChange(class_3218 world, class_2338 pos) {
            if (getOrCreateDimension(world).recordBlockBeforeChange(world, pos)) {
                dirty = true;
            }
        }

        void recordBlocksBeforeChange(class_3218 world, Iterable<class_2338> positions) {
            DimensionSnapshot dimensionSnapshot = getOrCreateDimension(world);
            boolean changed = false;
            for (class_2338 pos : positions) {
                changed |= dimensionSnapshot.recordBlockBeforeChange(world, pos);
            }
            if (changed) {
                dirty = true;
            }
        }

        void recordBlockEntityBeforeNbtChange(class_3218 world, class_2586 blockEntity) {
            if (getOrCreateDimension(world).recordBlockEntityBeforeNbtChange(blockEntity)) {
                dirty = true;
            }
        }

        void recordEntityBeforeNbtChange(class_3218 world, class_1297 entity) {
            if (getOrCreateDimension(world).recordEntityBeforeNbtChange(entity)) {
                dirty = true;
            }
        }

        void recordEntitySpawned(class_3218 world, class_1297 entity) {
            if (getOrCreateDimension(world).recordEntitySpawned(entity)) {
                dirty = true;
            }
        }

        void recordPersistentStateBeforeChange(class_3218 world, class_26 manager, String id, class_18 state) {
            if (getOrCreateDimension(world).recordPersistentStateBeforeChange(manager, id, state)) {
                dirty = true;
            }
        }

        /**
         * Only the change logs are emptied; baseline entities, block entities, boxes, persistent
         * states, world state and ships stay for the next rollback.
         */
        void clearChangeLog() {
            for (DimensionSnapshot dimensionSnapshot : dimensions.values()) {
                dimensionSnapshot.changedBlocks.clear();
                dimensionSnapshot.changedBlockEntities.clear();
                dimensionSnapshot.changedEntities.clear();
                dimensionSnapshot.spawnedEntities.clear();
                dimensionSnapshot.changedPersistentStates.clear();
            }
            dirty = true;
        }

        /**
         * Layout: Version, Slot, CapturedAt, Dimension, Point and Player, then the Players and
         * Dimensions lists.
         */
        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            // The current version is written. fromNbt below reads the same keys and never checks this value.
            nbt.method_10569("Version", RUNTIME_SNAPSHOT_VERSION);
            nbt.method_10582("Slot", slot.name());
            nbt.method_10544("CapturedAt", capturedAt);
            nbt.method_10582("Dimension", dimensionId(dimension));
            nbt.method_10566("Point", writeSnapshotPoint(point));
            nbt.method_10566("Player", playerNbt.method_10553());

            class_2499 playersNbt = new class_2499();
            for (PlayerSnapshot playerSnapshot : players.values()) {
                playersNbt.add(playerSnapshot.toNbt());
            }
            nbt.method_10566("Players", playersNbt);

            class_2499 dimensionsNbt = new class_2499();
            for (DimensionSnapshot dimensionSnapshot : dimensions.values()) {
                dimensionsNbt.add(dimensionSnapshot.toNbt());
            }
            nbt.method_10566("Dimensions", dimensionsNbt);
            return nbt;
        }

        /**
         * An unknown or missing Slot uses fallbackSlot, the slot whose file is being read.
         */
        static RuntimeSnapshot fromNbt(class_2487 nbt, SnapshotSlot fallbackSlot) {
            SnapshotSlot slot = fallbackSlot;
            try {
                if (nbt.method_10573("Slot", 8)) {
                    slot = SnapshotSlot.valueOf(nbt.method_10558("Slot"));
                }
            } catch (IllegalArgumentException ignored) {
                slot = fallbackSlot;
            }

            Map<class_5321<class_1937>, DimensionSnapshot> dimensions = new HashMap<>();
            // Type 10 selects compound entries.
            class_2499 dimensionsNbt = nbt.method_10554("Dimensions", 10);
            for (int i = 0; i < dimensionsNbt.size(); i++) {
                DimensionSnapshot dimensionSnapshot = DimensionSnapshot.fromNbt(dimensionsNbt.method_10602(i));
                dimensions.put(dimensionSnapshot.dimension, dimensionSnapshot);
            }

            Map<UUID, PlayerSnapshot> players = new LinkedHashMap<>();
            class_2499 playersNbt = nbt.method_10554("Players", 10);
            for (int i = 0; i < playersNbt.size(); i++) {
                PlayerSnapshot playerSnapshot = PlayerSnapshot.fromNbt(playersNbt.method_10602(i));
                players.put(playerSnapshot.uuid, playerSnapshot);
            }

            return new RuntimeSnapshot(slot, nbt.method_10537("CapturedAt"),
                    worldKey(nbt.method_10558("Dimension")),
                    readSnapshotPoint(nbt.method_10562("Point")),
                    nbt.method_10562("Player").method_10553(),
                    players,
                    dimensions);
        }
    }

    // Per-dimension snapshot record: tracks changed and captured blocks, block entities, entities,
    // persistent states and Valkyrien ship data, and converts them to and from NBT.
    private static class DimensionSnapshot {
        final class_5321<class_1937> dimension;
        /**
         * Insertion order is kept so restoreBlocks can replay it in reverse.
         */
        final Map<class_2338, BlockSnapshot> changedBlocks = new LinkedHashMap<>();
        /**
         * Baseline block entities around players at capture time; rewritten on every rollback.
         */
        final Map<class_2338, BlockEntitySnapshot> blockEntities = new LinkedHashMap<>();
        /**
         * Pre-change copies of block entities modified since the snapshot.
         */
        final Map<class_2338, BlockEntitySnapshot> changedBlockEntities = new LinkedHashMap<>();
        /**
         * Baseline entities inside entityBoxes; entityUuids indexes them for fast skips.
         */
        final List<EntitySnapshot> entities = new ArrayList<>();
        final Set<UUID> entityUuids = new HashSet<>();
        /**
         * Pre-change copies of entities outside the baseline areas.
         */
        final Map<UUID, EntitySnapshot> changedEntities = new LinkedHashMap<>();
        /**
         * Entities added since the snapshot, discarded again on rollback.
         */
        final Map<UUID, EntitySnapshot> spawnedEntities = new LinkedHashMap<>();
        /**
         * Every state id known at capture, from files and loaded states, used to tell a new state
         * from an old one.
         */
        final Set<String> persistentStateIds = new HashSet<>();
        /**
         * Baseline content of the captured mod states.
         */
        final Map<String, PersistentStateSnapshot> persistentStates = new LinkedHashMap<>();
        /**
         * Pre-change content of states modified since the snapshot, or absent markers for states
         * created after it.
         */
        final Map<String, PersistentStateSnapshot> changedPersistentStates = new LinkedHashMap<>();
        final Map<Long, ValkyrienShipSnapshot> valkyrienShips = new LinkedHashMap<>();
        /**
         * Null for dimensions captureWorldState never ran on.
         */
        WorldStateSnapshot worldState;
        final List<class_238> entityBoxes = new ArrayList<>();
        /**
         * Set by capturePersistentStates; only then does an unknown id mean the state did not
         * exist.
         */
        boolean persistentStateBaselineCaptured;

        private DimensionSnapshot(class_5321<class_1937> dimension) {
            this.dimension = dimension;
        }

        /**
         * Returns true when a new entry was made; the first change per position wins.
         */
        boolean recordBlockBeforeChange(class_3218 world, class_2338 pos) {
            // An immutable copy, since callers may pass a mutable position.
            class_2338 immutablePos = pos.method_10062();
            if (this.changedBlocks.containsKey(immutablePos)) {
                return false;
            }

            this.changedBlocks.put(immutablePos, BlockSnapshot.capture(world, immutablePos));
            return true;
        }

        /**
         * Keyed by the block entity's position; a second change at the same position adds nothing.
         */
        boolean recordBlockEntityBeforeNbtChange(class_2586 blockEntity) {
            class_2338 pos = blockEntity.method_11016().method_10062();
            if (this.changedBlockEntities.containsKey(pos)) {
                return false;
            }

            this.changedBlockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
            return true;
        }

        /**
         * Baseline entities need no entry, since their areas are reset wholesale. Spawned entities
         * are refreshed when they change chunk, and any other entity gets one pre-change copy.
         */
        boolean recordEntityBeforeNbtChange(class_1297 entity) {
            UUID uuid = entity.method_5667();
            if (this.entityUuids.contains(uuid)) {
                return false;
            }

            if (this.spawnedEntities.containsKey(uuid)) {
                return this.refreshSpawnedEntitySnapshot(entity);
            }

            if (this.changedEntities.containsKey(uuid)) {
                return false;
            }

            EntitySnapshot snapshot = EntitySnapshot.capture(entity);
            if (snapshot == null) {
                return false;
            }
            this.changedEntities.put(uuid, snapshot);
            return true;
        }

        /**
         * Example: a zombie spawned in chunk (0, 0) and now in (1, 0) is captured again, so the
         * rollback looks for it in (1, 0).
         */
        private boolean refreshSpawnedEntitySnapshot(class_1297 entity) {
            UUID uuid = entity.method_5667();
            EntitySnapshot current = this.spawnedEntities.get(uuid);
            class_1923 currentChunkPos = new class_1923(entity.method_24515());

            // Re-capture only when the entity has moved into a different chunk.
            if (current != null && current.chunkPos.equals(currentChunkPos)) {
                return false;
            }

            EntitySnapshot refreshed = EntitySnapshot.capture(entity);
            if (refreshed == null) {
                return false;
            }

            this.spawnedEntities.put(uuid, refreshed);
            return true;
        }

        /**
         * Ignored for baseline entities, already known spawns and entities that capture refuses.
         */
        boolean recordEntitySpawned(class_1297 entity) {
            UUID uuid = entity.method_5667();
            if (this.entityUuids.contains(uuid)) {
                return false;
            }
            if (this.spawnedEntities.containsKey(uuid)) {
                return false;
            }

            EntitySnapshot snapshot = EntitySnapshot.capture(entity);
            if (snapshot == null) {
                return false;
            }
            this.spawnedEntities.put(uuid, snapshot);
            return true;
        }

        /**
         * Called for every loaded world during capture.
         */
        void captureWorldState(class_3218 world) {
            this.worldState = WorldStateSnapshot.capture(world);
            this.capturePersistentStates(world);
            captureValkyrienShips(world, this);
        }

        /**
         * Collects ids from state files and loaded states, and captures the content of the mod
         * states that shouldCapturePersistentState accepts.
         */
        void capturePersistentStates(class_3218 world) {
            class_26 manager = world.method_17983();
            this.persistentStateBaselineCaptured = true;
            this.persistentStateIds.addAll(readPersistentStateFileIds(manager));
            for (Map.Entry<String, class_18> entry : getLoadedPersistentStates(manager).entrySet()) {
                String id = entry.getKey();
                class_18 state = entry.getValue();
                if (id == null || id.isEmpty()) {
                    continue;
                }

                this.persistentStateIds.add(id);
                if (shouldCapturePersistentState(id, state)) {
                    PersistentStateSnapshot snapshot = PersistentStateSnapshot.capture(id, state);
                    if (snapshot != null) {
                        this.persistentStates.put(id, snapshot);
                    }
                }
            }
        }

        /**
         * Picks the best pre-change content in order: the baseline copy, an absent marker for an
         * id unknown at capture, the file on disk, and last the live state's serialization.
         * Example: a state a mod creates after the snapshot has an id missing from
         * persistentStateIds, so the rollback deletes it.
         */
        boolean recordPersistentStateBeforeChange(class_26 manager, String id, class_18 state) {
            if (this.changedPersistentStates.containsKey(id) || !shouldCapturePersistentState(id, state)) {
                return false;
            }

            PersistentStateSnapshot original = this.persistentStates.get(id);
            if (original != null) {
                this.changedPersistentStates.put(id, original.copy());
                return true;
            }

            if (this.persistentStateBaselineCaptured && !this.persistentStateIds.contains(id)) {
                this.changedPersistentStates.put(id, PersistentStateSnapshot.absent(id));
                return true;
            }

            original = PersistentStateSnapshot.captureFile(id, manager);
            if (original != null) {
                this.changedPersistentStates.put(id, original);
                return true;
            }

            original = PersistentStateSnapshot.capture(id, state);
            if (original == null) {
                return false;
            }

            this.changedPersistentStates.put(id, original);
            return true;
        }

        /**
         * Reads only chunks that method_12123 reports, skipping shipyard chunks and blocks.
         * Example: center (10, 4) with radius 8 scans chunk x 2 to 18 and z -4 to 12. A later
         * player overwrites entries at the same position.
         */
        void captureBlockEntities(class_3218 world, class_1923 center, int radius) {
            for (int chunkX = center.field_9181 - radius; chunkX <= center.field_9181 + radius; ++chunkX) {
                for (int chunkZ = center.field_9180 - radius; chunkZ <= center.field_9180 + radius; ++chunkZ) {
                    if (isValkyrienShipyardChunk(world, chunkX, chunkZ)
                            || !world.method_14178().method_12123(chunkX, chunkZ)) {
                        continue;
                    }

                    class_2818 chunk = world.method_14178().method_21730(chunkX, chunkZ);
                    if (chunk == null) {
                        continue;
                    }

                    for (class_2586 blockEntity : chunk.method_12214().values()) {
                        class_2338 pos = blockEntity.method_11016().method_10062();
                        if (isValkyrienShipyardBlock(world, pos)) {
                            continue;
                        }
                        this.blockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
                    }
                }
            }
        }

        /**
         * The box is centered on the player and grows by radius on every axis; each player's box is
         * kept, so the restore clears every captured area. Players are
         * excluded, and only entities that are saved to disk are kept. UUIDs already captured are
         * skipped, so repeated calls never duplicate baseline entries.
         */
        void captureEntities(class_3218 world, class_3222 player, double radius) {
            class_238 entityBox = class_238.method_29968(player.method_19538()).method_1014(radius);
            this.entityBoxes.add(entityBox);
            List<class_1297> nearbyEntities = world.method_18023(class_5575.method_31795(class_1297.class),
                    entityBox, entity -> !(entity instanceof class_3222) && entity.method_31746());
            for (class_1297 entity : nearbyEntities) {
                if (this.entityUuids.contains(entity.method_5667())) {
                    continue;
                }

                EntitySnapshot snapshot = EntitySnapshot.capture(entity);
                if (snapshot != null) {
                    this.entities.add(snapshot);
                    this.entityUuids.add(entity.method_5667());
                }
            }
        }

        /**
         * True when any block or block entity change is logged; it gates the contraption handling.
         */
        boolean hasBlockRestoreTargets() {
            return !this.changedBlocks.isEmpty() || !this.changedBlockEntities.isEmpty();
        }

        /**
         * One box per distinct changed chunk, grown by 128 horizontally over the full height.
         * Example: chunk (0, 0) gives x and z from -128 to 144.
         */
        List<class_238> getCreateContraptionCleanupBoxes(class_3218 world) {
            Set<class_1923> chunkPositions = new HashSet<>();
            for (class_2338 pos : this.changedBlocks.keySet()) {
                chunkPositions.add(new class_1923(pos));
            }
            for (class_2338 pos : this.changedBlockEntities.keySet()) {
                chunkPositions.add(new class_1923(pos));
            }

            List<class_238> result = new ArrayList<>();
            for (class_1923 chunkPos : chunkPositions) {
                result.add(new class_238(chunkPos.method_8326() - CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS, world.method_31607(),
                    chunkPos.method_8328() - CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS,
                        chunkPos.method_8327() + 1 + CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS, world.method_31600(),
                    chunkPos.method_8329() + 1 + CREATE_CONTRAPTION_ENTITY_CLEANUP_RADIUS));
            }
            return result;
        }

        /**
         * Writes the baseline and the change log together; fromNbt reads the same keys.
         */
        class_2487 toNbt() {
            class_2487 tag = new class_2487();
            tag.method_10582("Dimension", dimensionId(this.dimension));
            if (this.worldState != null) {
                tag.method_10566("WorldState", this.worldState.toNbt());
            }
            class_2499 entityBoxList = new class_2499();
            for (class_238 entityBox : this.entityBoxes) {
                entityBoxList.add(writeBox(entityBox));
            }
            tag.method_10566("EntityBoxes", entityBoxList);

            class_2499 blocks = new class_2499();
            for (Map.Entry<class_2338, BlockSnapshot> entry : this.changedBlocks.entrySet()) {
                blocks.add(entry.getValue().toNbt(entry.getKey()));
            }
            tag.method_10566("ChangedBlocks", blocks);

            class_2499 blockEntityList = new class_2499();
            for (BlockEntitySnapshot snapshot : this.blockEntities.values()) {
                blockEntityList.add(snapshot.toNbt());
            }
            tag.method_10566("BlockEntities", blockEntityList);

            class_2499 changedBlockEntityList = new class_2499();
            for (BlockEntitySnapshot snapshot : this.changedBlockEntities.values()) {
                changedBlockEntityList.add(snapshot.toNbt());
            }
            tag.method_10566("ChangedBlockEntities", changedBlockEntityList);

            class_2499 entityList = new class_2499();
            for (EntitySnapshot snapshot : this.entities) {
                entityList.add(snapshot.toNbt());
            }
            tag.method_10566("Entities", entityList);

            class_2499 changedEntityList = new class_2499();
            for (EntitySnapshot snapshot : this.changedEntities.values()) {
                changedEntityList.add(snapshot.toNbt());
            }
            tag.method_10566("ChangedEntities", changedEntityList);

            class_2499 spawnedEntityList = new class_2499();
            for (EntitySnapshot snapshot : this.spawnedEntities.values()) {
                spawnedEntityList.add(snapshot.toNbt());
            }
            tag.method_10566("SpawnedEntities", spawnedEntityList);

            // Saved so that a reloaded snapshot still treats unknown ids as new.
            tag.method_10556("PersistentStateBaselineCaptured", this.persistentStateBaselineCaptured);

            class_2499 persistentStateIdList = new class_2499();
            for (String id : this.persistentStateIds) {
                persistentStateIdList.add(class_2519.method_23256(id));
            }
            tag.method_10566("PersistentStateIds", persistentStateIdList);

            class_2499 persistentStateList = new class_2499();
            for (PersistentStateSnapshot snapshot : this.persistentStates.values()) {
                persistentStateList.add(snapshot.toNbt());
            }
            tag.method_10566("PersistentStates", persistentStateList);

            class_2499 changedPersistentStateList = new class_2499();
            for (PersistentStateSnapshot snapshot : this.changedPersistentStates.values()) {
                changedPersistentStateList.add(snapshot.toNbt());
            }
            tag.method_10566("ChangedPersistentStates", changedPersistentStateList);

            class_2499 valkyrienShipList = new class_2499();
            for (ValkyrienShipSnapshot snapshot : this.valkyrienShips.values()) {
                valkyrienShipList.add(snapshot.toNbt());
            }
            tag.method_10566("ValkyrienShips", valkyrienShipList);
            return tag;
        }

        /**
         * Accepts a single EntityBox compound as well as the EntityBoxes list; entityUuids is
         * rebuilt from the entity list.
         */
        static DimensionSnapshot fromNbt(class_2487 tag) {
            DimensionSnapshot dimensionSnapshot = new DimensionSnapshot(worldKey(tag.method_10558("Dimension")));
            if (tag.method_10573("WorldState", 10)) {
                dimensionSnapshot.worldState = WorldStateSnapshot.fromNbt(tag.method_10562("WorldState"));
            }
            if (tag.method_10573("EntityBox", 10)) {
                dimensionSnapshot.entityBoxes.add(readBox(tag.method_10562("EntityBox")));
            }
            class_2499 entityBoxList = tag.method_10554("EntityBoxes", 10);
            for (int i = 0; i < entityBoxList.size(); ++i) {
                dimensionSnapshot.entityBoxes.add(readBox(entityBoxList.method_10602(i)));
            }

            class_2499 blocks = tag.method_10554("ChangedBlocks", 10);
            for (int i = 0; i < blocks.size(); ++i) {
                class_2487 blockTag = blocks.method_10602(i);
                dimensionSnapshot.changedBlocks.put(class_2338.method_10092(blockTag.method_10537("Pos")),
                        BlockSnapshot.fromNbt(blockTag));
            }

            class_2499 blockEntityList = tag.method_10554("BlockEntities", 10);
            for (int i = 0; i < blockEntityList.size(); ++i) {
                BlockEntitySnapshot snapshot = BlockEntitySnapshot.fromNbt(blockEntityList.method_10602(i));
                dimensionSnapshot.blockEntities.put(snapshot.pos, snapshot);
            }

            class_2499 changedBlockEntityList = tag.method_10554("ChangedBlockEntities", 10);
            for (int i = 0; i < changedBlockEntityList.size(); ++i) {
                BlockEntitySnapshot snapshot = BlockEntitySnapshot.fromNbt(changedBlockEntityList.method_10602(i));
                dimensionSnapshot.changedBlockEntities.put(snapshot.pos, snapshot);
            }

            class_2499 entityList = tag.method_10554("Entities", 10);
            for (int i = 0; i < entityList.size(); ++i) {
                EntitySnapshot snapshot = EntitySnapshot.fromNbt(entityList.method_10602(i));
                dimensionSnapshot.entities.add(snapshot);
                dimensionSnapshot.entityUuids.add(snapshot.uuid);
            }

            class_2499 changedEntityList = tag.method_10554("ChangedEntities", 10);
            for (int i = 0; i < changedEntityList.size(); ++i) {
                EntitySnapshot snapshot = EntitySnapshot.fromNbt(changedEntityList.method_10602(i));
                dimensionSnapshot.changedEntities.put(snapshot.uuid, snapshot);
            }

            class_2499 spawnedEntityList = tag.method_10554("SpawnedEntities", 10);
            for (int i = 0; i < spawnedEntityList.size(); ++i) {
                EntitySnapshot snapshot = EntitySnapshot.fromNbt(spawnedEntityList.method_10602(i));
                dimensionSnapshot.spawnedEntities.put(snapshot.uuid, snapshot);
            }

            dimensionSnapshot.persistentStateBaselineCaptured = tag.method_10577("PersistentStateBaselineCaptured");

            class_2499 persistentStateIdList = tag.method_10554("PersistentStateIds", 8);
            for (int i = 0; i < persistentStateIdList.size(); ++i) {
                dimensionSnapshot.persistentStateIds.add(persistentStateIdList.method_10608(i));
            }

            class_2499 persistentStateList = tag.method_10554("PersistentStates", 10);
            for (int i = 0; i < persistentStateList.size(); ++i) {
                PersistentStateSnapshot snapshot = PersistentStateSnapshot.fromNbt(persistentStateList.method_10602(i));
                dimensionSnapshot.persistentStates.put(snapshot.id, snapshot);
            }

            class_2499 changedPersistentStateList = tag.method_10554("ChangedPersistentStates", 10);
            for (int i = 0; i < changedPersistentStateList.size(); ++i) {
                PersistentStateSnapshot snapshot = PersistentStateSnapshot.fromNbt(changedPersistentStateList.method_10602(i));
                dimensionSnapshot.changedPersistentStates.put(snapshot.id, snapshot);
            }

            class_2499 valkyrienShipList = tag.method_10554("ValkyrienShips", 10);
            for (int i = 0; i < valkyrienShipList.size(); ++i) {
                ValkyrienShipSnapshot snapshot = ValkyrienShipSnapshot.fromNbt(valkyrienShipList.method_10602(i));
                dimensionSnapshot.valkyrienShips.put(snapshot.id, snapshot);
            }
            return dimensionSnapshot;
        }
    }


    /**
     * Reflective copy of one ship's id, claim dimension, static flag, transform and velocities.
     */
    private static class ValkyrienShipSnapshot {
        final long id;
        final String slug;
        final String chunkClaimDimension;
        final boolean staticShip;
        final ValkyrienVectorSnapshot position;
        final ValkyrienQuaternionSnapshot rotation;
        final ValkyrienVectorSnapshot scaling;
        final ValkyrienVectorSnapshot positionInModel;
        final ValkyrienVectorSnapshot velocity;
        final ValkyrienVectorSnapshot angularVelocity;

        private ValkyrienShipSnapshot(
                long id,
                String slug,
                String chunkClaimDimension,
                boolean staticShip,
                ValkyrienVectorSnapshot position,
                ValkyrienQuaternionSnapshot rotation,
                ValkyrienVectorSnapshot scaling,
                ValkyrienVectorSnapshot positionInModel,
                ValkyrienVectorSnapshot velocity,
                ValkyrienVectorSnapshot angularVelocity
        ) {
            this.id = id;
            this.slug = slug;
            // Null becomes empty, which matches any dimension.
            this.chunkClaimDimension = chunkClaimDimension == null ? "" : chunkClaimDimension;
            this.staticShip = staticShip;
            this.position = position;
            this.rotation = rotation;
            this.scaling = scaling;
            this.positionInModel = positionInModel;
            this.velocity = velocity;
            this.angularVelocity = angularVelocity;
        }

        /**
         * Reads public getters by name; any missing one throws and aborts the capture batch.
         */
        static ValkyrienShipSnapshot capture(Object ship) throws ReflectiveOperationException {
            long id = ((Number) invokeNoArg(ship, "getId")).longValue();
            String slug = String.valueOf(invokeNoArg(ship, "getSlug"));
            String chunkClaimDimension = readChunkClaimDimension(ship);
            boolean staticShip = Boolean.TRUE.equals(invokeNoArg(ship, "isStatic"));
            Object transform = invokeNoArg(ship, "getTransform");
            Object kinematics = invokeNoArg(ship, "getKinematics");
            return new ValkyrienShipSnapshot(
                    id,
                    slug,
                    chunkClaimDimension,
                    staticShip,
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPosition")),
                    ValkyrienQuaternionSnapshot.capture(invokeNoArg(transform, "getRotation")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getScaling")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(transform, "getPositionInModel")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getVelocity")),
                    ValkyrienVectorSnapshot.capture(invokeNoArg(kinematics, "getAngularVelocity"))
            );
        }

        /**
         * Recorded-dimension check; an empty value matches any dimension.
         */
        boolean belongsToDimension(String dimensionId) {
            return chunkClaimDimension.isEmpty() || chunkClaimDimension.equals(dimensionId);
        }

        /**
         * With no recorded dimension, the live ship's dimension is compared instead.
         */
        boolean belongsToLiveShipDimension(String dimensionId, Object ship) throws ReflectiveOperationException {
            return chunkClaimDimension.isEmpty()
                    ? readChunkClaimDimension(ship).equals(dimensionId)
                    : chunkClaimDimension.equals(dimensionId);
        }

        private static String readChunkClaimDimension(Object ship) throws ReflectiveOperationException {
            Object dimension = invokeNoArg(ship, "getChunkClaimDimension");
            return dimension == null ? "" : String.valueOf(dimension);
        }

        /**
         * Tries the VS teleport command first, falls back to setting the transform directly, then
         * always re-applies the static flag and marks the ship for updating.
         */
        void restore(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            boolean restoredViaTeleport = false;

            try {
                restoreViaValkyrienTeleport(world, shipWorld, ship);
                restoredViaTeleport = true;
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesTeleportFailure(exception);
            }

            if (!restoredViaTeleport) {
                restoreDirectly(ship);
            }

            restoreShipFlags(ship);
        }

        private void restoreViaValkyrienTeleport(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            Object teleportData = createShipTeleportData(getValkyrienDimensionId(world));

            Class<?> vsGameUtilsClass = Class.forName(VS_GAME_UTILS_CLASS);
            Class<?> coreCommandsClass = Class.forName(VS_CORE_COMMANDS_CLASS);
            Class<?> serverShipWorldClass = Class.forName(VS_SERVER_SHIP_WORLD_CLASS);
            Class<?> serverShipClass = Class.forName(VS_SERVER_SHIP_CLASS);
            Class<?> shipTeleportDataClass = Class.forName(VS_SHIP_TELEPORT_DATA_CLASS);

            Object vsCore = vsGameUtilsClass.getMethod("getVsCore").invoke(null);
            coreCommandsClass.getMethod("teleportShip", serverShipWorldClass, serverShipClass, shipTeleportDataClass)
                    .invoke(vsCore, shipWorld, ship, teleportData);
        }

        /**
         * Constructor arguments: position, rotation, velocity, angular velocity, dimension,
         * uniform scale or null, and a final null.
         */
        private Object createShipTeleportData(String dimensionId) throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
            Class<?> quaterniondcClass = Class.forName(JOML_QUATERNIONDC_CLASS);
            Class<?> shipTeleportDataImplClass = Class.forName(VS_SHIP_TELEPORT_DATA_IMPL_CLASS);
            Constructor<?> constructor = shipTeleportDataImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass,
                    String.class,
                    Double.class,
                    vector3dcClass
            );
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    velocity.toJomlVector3d(),
                    angularVelocity.toJomlVector3d(),
                    dimensionId,
                    uniformScaleOrNull(),
                    null
            );
        }

        /**
         * Example: scaling (1, 1, 1.0000005) gives 1.0; (1, 2, 1) gives null, since the teleport
         * data takes one scale value.
         */
        private Double uniformScaleOrNull() {
            double epsilon = 0.000001d;
            if (Math.abs(scaling.x - scaling.y) > epsilon || Math.abs(scaling.x - scaling.z) > epsilon) {
                return null;
            }
            return scaling.x;
        }

        /**
         * Sets kinematics built from the transform plus the stored velocities; if that path is
         * missing, sets the transform alone and the ship keeps its current velocities.
         */
        private void restoreDirectly(Object ship) throws ReflectiveOperationException {
            Object transform = createBodyTransform();
            boolean restoredKinematics = false;

            try {
                Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
                Class<?> bodyTransformClass = Class.forName(VS_BODY_TRANSFORM_CLASS);
                Class<?> bodyKinematicsClass = Class.forName(VS_BODY_KINEMATICS_CLASS);
                Method withVelocityMethod = bodyTransformClass.getMethod("withVelocity", vector3dcClass, vector3dcClass);
                Object kinematics = withVelocityMethod.invoke(transform, velocity.toJomlVector3d(), angularVelocity.toJomlVector3d());
                ship.getClass().getMethod("setKinematics", bodyKinematicsClass).invoke(ship, kinematics);
                restoredKinematics = true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall back to setting the transform alone below.
            }

            if (!restoredKinematics) {
                Class<?> bodyTransformClass = Class.forName(VS_BODY_TRANSFORM_CLASS);
                ship.getClass().getMethod("unsafeSetTransform", bodyTransformClass).invoke(ship, transform);
            }
        }

        /**
         * Each call is optional, and failures are ignored.
         */
        private void restoreShipFlags(Object ship) {
            try {
                ship.getClass().getMethod("setStatic", boolean.class).invoke(ship, staticShip);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Optional; skipped when the method is unavailable.
            }

            try {
                ship.getClass().getMethod("setNeedsUpdating", boolean.class).invoke(ship, true);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Optional; skipped when the method is unavailable.
            }
        }

        /**
         * Position, rotation, scaling and position in model, in that order.
         */
        private Object createBodyTransform() throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName(JOML_VECTOR3DC_CLASS);
            Class<?> quaterniondcClass = Class.forName(JOML_QUATERNIONDC_CLASS);
            Class<?> bodyTransformImplClass = Class.forName(VS_BODY_TRANSFORM_IMPL_CLASS);
            Constructor<?> constructor = bodyTransformImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass
            );
            return constructor.newInstance(
                    position.toJomlVector3d(),
                    rotation.toJomlQuaterniond(),
                    scaling.toJomlVector3d(),
                    positionInModel.toJomlVector3d()
            );
        }

        /**
         * fromNbt treats the velocity keys as optional and defaults them to zero.
         */
        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Id", id);
            compound.method_10582("Slug", slug);
            compound.method_10582("ChunkClaimDimension", chunkClaimDimension);
            compound.method_10556("Static", staticShip);
            compound.method_10566("Position", position.toNbt());
            compound.method_10566("Rotation", rotation.toNbt());
            compound.method_10566("Scaling", scaling.toNbt());
            compound.method_10566("PositionInModel", positionInModel.toNbt());
            compound.method_10566("Velocity", velocity.toNbt());
            compound.method_10566("AngularVelocity", angularVelocity.toNbt());
            return compound;
        }

        static ValkyrienShipSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienShipSnapshot(
                    nbt.method_10537("Id"),
                    nbt.method_10558("Slug"),
                    nbt.method_10573("ChunkClaimDimension", 8)
                            ? nbt.method_10558("ChunkClaimDimension")
                            : "",
                    nbt.method_10577("Static"),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Position")),
                    ValkyrienQuaternionSnapshot.fromNbt(nbt.method_10562("Rotation")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Scaling")),
                    ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("PositionInModel")),
                    nbt.method_10573("Velocity", 10)
                            ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("Velocity"))
                            : ValkyrienVectorSnapshot.zero(),
                    nbt.method_10573("AngularVelocity", 10)
                            ? ValkyrienVectorSnapshot.fromNbt(nbt.method_10562("AngularVelocity"))
                            : ValkyrienVectorSnapshot.zero()
            );
        }
    }

    /**
     * Plain copy of a vector read through x(), y() and z(), rebuilt as a JOML Vector3d.
     */
    private static class ValkyrienVectorSnapshot {
        final double x;
        final double y;
        final double z;

        private ValkyrienVectorSnapshot(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        static ValkyrienVectorSnapshot capture(Object vector) throws ReflectiveOperationException {
            return new ValkyrienVectorSnapshot(
                    invokeDoubleNoArg(vector, "x"),
                    invokeDoubleNoArg(vector, "y"),
                    invokeDoubleNoArg(vector, "z")
            );
        }

        static ValkyrienVectorSnapshot zero() {
            return new ValkyrienVectorSnapshot(0.0d, 0.0d, 0.0d);
        }

        Object toJomlVector3d() throws ReflectiveOperationException {
            Class<?> vector3dClass = Class.forName(JOML_VECTOR3D_CLASS);
            return vector3dClass.getConstructor(double.class, double.class, double.class).newInstance(x, y, z);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            return compound;
        }

        static ValkyrienVectorSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienVectorSnapshot(nbt.method_10574("X"), nbt.method_10574("Y"), nbt.method_10574("Z"));
        }
    }

    /**
     * Same as the vector copy, with w added, rebuilt as a JOML Quaterniond.
     */
    private static class ValkyrienQuaternionSnapshot {
        final double x;
        final double y;
        final double z;
        final double w;

        private ValkyrienQuaternionSnapshot(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        static ValkyrienQuaternionSnapshot capture(Object quaternion) throws ReflectiveOperationException {
            return new ValkyrienQuaternionSnapshot(
                    invokeDoubleNoArg(quaternion, "x"),
                    invokeDoubleNoArg(quaternion, "y"),
                    invokeDoubleNoArg(quaternion, "z"),
                    invokeDoubleNoArg(quaternion, "w")
            );
        }

        Object toJomlQuaterniond() throws ReflectiveOperationException {
            Class<?> quaterniondClass = Class.forName(JOML_QUATERNIOND_CLASS);
            return quaterniondClass.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(x, y, z, w);
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10549("X", x);
            compound.method_10549("Y", y);
            compound.method_10549("Z", z);
            compound.method_10549("W", w);
            return compound;
        }

        static ValkyrienQuaternionSnapshot fromNbt(class_2487 nbt) {
            return new ValkyrienQuaternionSnapshot(
                    nbt.method_10574("X"),
                    nbt.method_10574("Y"),
                    nbt.method_10574("Z"),
                    nbt.method_10574("W")
            );
        }
    }

    /**
     * existed false means the state was absent at snapshot time; nbt is then empty and the restore
     * deletes the state.
     */
    private static class PersistentStateSnapshot {
        final String id;
        final boolean existed;
        final class_2487 nbt;

        private PersistentStateSnapshot(String id, boolean existed, class_2487 nbt) {
            this.id = id;
            this.existed = existed;
            this.nbt = nbt;
        }

        /**
         * Serializes the live state into a new compound; a failure is logged and returns null.
         */
        static PersistentStateSnapshot capture(String id, class_18 state) {
            try {
                return new PersistentStateSnapshot(id, true, state.method_75(new class_2487()).method_10553());
            } catch (Exception exception) {
                LOGGER.warn("Failed to capture persistent state {}", id, exception);
                return null;
            }
        }

        /**
         * Reads the file on disk instead of the live object.
         */
        static PersistentStateSnapshot captureFile(String id, class_26 manager) {
            try {
                return new PersistentStateSnapshot(id, true, readPersistentStateData(manager, id));
            } catch (Exception exception) {
                LOGGER.warn("Failed to capture persistent state file {}", id, exception);
                return null;
            }
        }

        static PersistentStateSnapshot absent(String id) {
            return new PersistentStateSnapshot(id, false, new class_2487());
        }

        PersistentStateSnapshot copy() {
            return new PersistentStateSnapshot(id, existed, nbt.method_10553());
        }

        /**
         * Data is omitted for absent states.
         */
        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("Id", id);
            compound.method_10556("Existed", existed);
            if (existed) {
                compound.method_10566("Data", nbt.method_10553());
            }
            return compound;
        }

        static PersistentStateSnapshot fromNbt(class_2487 nbt) {
            // A missing "Existed" byte tag counts as existing.
            boolean existed = !nbt.method_10573("Existed", 1) || nbt.method_10577("Existed");
            return new PersistentStateSnapshot(
                    nbt.method_10558("Id"),
                    existed,
                    existed ? nbt.method_10562("Data").method_10553() : new class_2487()
            );
        }
    }

    /**
     * Per-dimension world properties, scheduled events and raids, restored with the world and sent
     * to its players.
     */
    private static class WorldStateSnapshot {
        final long time;
        final long timeOfDay;
        final boolean raining;
        final int rainTime;
        final boolean thundering;
        final int thunderTime;
        final int clearWeatherTime;
        final int wanderingTraderSpawnDelay;
        final int wanderingTraderSpawnChance;
        /**
         * Null when no wandering trader id was set; WanderingTraderId is then not written.
         */
        final UUID wanderingTraderId;
        final class_2499 scheduledEvents;
        final class_2487 raidManagerNbt;

        private WorldStateSnapshot(
                long time,
                long timeOfDay,
                boolean raining,
                int rainTime,
                boolean thundering,
                int thunderTime,
                int clearWeatherTime,
                int wanderingTraderSpawnDelay,
                int wanderingTraderSpawnChance,
                UUID wanderingTraderId,
                class_2499 scheduledEvents,
                class_2487 raidManagerNbt
        ) {
            this.time = time;
            this.timeOfDay = timeOfDay;
            this.raining = raining;
            this.rainTime = rainTime;
            this.thundering = thundering;
            this.thunderTime = thunderTime;
            this.clearWeatherTime = clearWeatherTime;
            this.wanderingTraderSpawnDelay = wanderingTraderSpawnDelay;
            this.wanderingTraderSpawnChance = wanderingTraderSpawnChance;
            this.wanderingTraderId = wanderingTraderId;
            this.scheduledEvents = scheduledEvents;
            this.raidManagerNbt = raidManagerNbt;
        }

        static WorldStateSnapshot capture(class_3218 world) {
            // The cast assumes the world's properties are server world properties. If they are
            // not, it throws ClassCastException.
            class_5268 properties = (class_5268) world.method_8401();
            return new WorldStateSnapshot(
                    properties.method_188(),
                    properties.method_217(),
                    properties.method_156(),
                    properties.method_190(),
                    properties.method_203(),
                    properties.method_145(),
                    properties.method_155(),
                    properties.method_18038(),
                    properties.method_18039(),
                    properties.method_35506(),
                    properties.method_143().method_982().method_10612(),
                    world.method_19495().method_75(new class_2487()).method_10553()
            );
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Time", time);
            nbt.method_10544("TimeOfDay", timeOfDay);
            nbt.method_10556("Raining", raining);
            nbt.method_10569("RainTime", rainTime);
            nbt.method_10556("Thundering", thundering);
            nbt.method_10569("ThunderTime", thunderTime);
            nbt.method_10569("ClearWeatherTime", clearWeatherTime);
            nbt.method_10569("WanderingTraderSpawnDelay", wanderingTraderSpawnDelay);
            nbt.method_10569("WanderingTraderSpawnChance", wanderingTraderSpawnChance);
            if (wanderingTraderId != null) {
                nbt.method_25927("WanderingTraderId", wanderingTraderId);
            }
            nbt.method_10566("ScheduledEvents", scheduledEvents.method_10612());
            nbt.method_10566("RaidManager", raidManagerNbt.method_10553());
            return nbt;
        }

        static WorldStateSnapshot fromNbt(class_2487 nbt) {
            UUID wanderingTraderId = nbt.method_25928("WanderingTraderId")
                    ? nbt.method_25926("WanderingTraderId")
                    : null;

            return new WorldStateSnapshot(
                    nbt.method_10537("Time"),
                    nbt.method_10537("TimeOfDay"),
                    nbt.method_10577("Raining"),
                    nbt.method_10550("RainTime"),
                    nbt.method_10577("Thundering"),
                    nbt.method_10550("ThunderTime"),
                    nbt.method_10550("ClearWeatherTime"),
                    nbt.method_10550("WanderingTraderSpawnDelay"),
                    nbt.method_10550("WanderingTraderSpawnChance"),
                    wanderingTraderId,
                    nbt.method_10554("ScheduledEvents", 10).method_10612(),
                    nbt.method_10562("RaidManager").method_10553()
            );
        }

        /**
         * Order: time, time of day, weather, thunder time, trader values, scheduled events, raids,
         * then a sync to every player in the world.
         */
        void restore(MinecraftServer server, class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            properties.method_29034(time);
            world.method_29199(timeOfDay);
            // Arguments are clear-weather time, rain time, raining and thundering; thunder time is
            // set separately after.
            world.method_27910(clearWeatherTime, rainTime, raining, thundering);
            properties.method_173(thunderTime);
            properties.method_18041(wanderingTraderSpawnDelay);
            properties.method_18042(wanderingTraderSpawnChance);
            properties.method_18040(wanderingTraderId);
            restoreScheduledEvents(properties.method_143(), scheduledEvents);
            restoreRaids(world, raidManagerNbt);
            syncToPlayers(world);
        }

        /**
         * Sends time from the world's current values, read after the restore, then rain start or
         * stop, rain level and thunder level as 1 or 0.
         */
        void syncToPlayer(class_3222 player) {
            player.field_13987.method_14364(new class_2761(
                    player.method_51469().method_8510(),
                    player.method_51469().method_8532(),
                    player.method_51469().method_8450().method_8355(class_1928.field_19396)
            ));
            player.field_13987.method_14364(new class_2668(raining ? class_2668.field_25646 : class_2668.field_25647, 0.0f));
            player.field_13987.method_14364(new class_2668(class_2668.field_25652, raining ? 1.0f : 0.0f));
            player.field_13987.method_14364(new class_2668(class_2668.field_25653, thundering ? 1.0f : 0.0f));
        }

        private void syncToPlayers(class_3218 world) {
            for (class_3222 player : world.method_18456()) {
                syncToPlayer(player);
            }
        }

        /**
         * Every current event is removed by name, then each stored event whose callback can be
         * read is added again; unreadable callbacks are dropped.
         */
        private static void restoreScheduledEvents(class_236<MinecraftServer> timer, class_2499 eventsNbt) {
            List<String> currentEventNames = new ArrayList<>(timer.method_22592());
            for (String eventName : currentEventNames) {
                timer.method_22593(eventName);
            }

            for (int i = 0; i < eventsNbt.size(); i++) {
                class_2487 eventNbt = eventsNbt.method_10602(i);
                class_234<MinecraftServer> callback = class_233.field_1306.method_972(
                        eventNbt.method_10562("Callback")
                );
                if (callback != null) {
                    timer.method_985(
                            eventNbt.method_10558("Name"),
                            eventNbt.method_10537("TriggerTime"),
                            callback
                    );
                }
            }
        }

        /**
         * Parses the stored raids into a throwaway manager, moves its raids into the current
         * manager's map, and sets the next id and tick from NextAvailableID and Tick, keeping the
         * current manager instance.
         */
        private static void restoreRaids(class_3218 world, class_2487 raidManagerNbt) {
            class_3767 currentRaidManager = world.method_19495();
            class_3767 restoredRaidManager = class_3767.method_77(world, raidManagerNbt.method_10553());

            RaidManagerAccessor currentAccessor = (RaidManagerAccessor) currentRaidManager;
            RaidManagerAccessor restoredAccessor = (RaidManagerAccessor) restoredRaidManager;

            Map<Integer, class_3765> currentRaids = currentAccessor.rollbackResurgence$getRaids();
            currentRaids.clear();
            currentRaids.putAll(restoredAccessor.rollbackResurgence$getRaids());
            currentAccessor.rollbackResurgence$setNextAvailableId(raidManagerNbt.method_10550("NextAvailableID"));
            currentAccessor.rollbackResurgence$setCurrentTime(raidManagerNbt.method_10550("Tick"));
            // method_80 is called on the current manager after the swap.
            currentRaidManager.method_80();
        }
    }
    /**
     * Block state plus its block entity NBT, or null when there was none.
     */
    private static class BlockSnapshot {
        final class_2680 state;
        final class_2487 blockEntityNbt;

        private BlockSnapshot(class_2680 state, class_2487 blockEntityNbt) {
            this.state = state;
            this.blockEntityNbt = blockEntityNbt;
        }

        static BlockSnapshot capture(class_3218 world, class_2338 pos) {
            class_2586 blockEntity = world.method_8321(pos);
            class_2487 nbt = captureBlockEntityNbt(blockEntity);
            return new BlockSnapshot(world.method_8320(pos), nbt);
        }

        class_2487 toNbt(class_2338 pos) {
            class_2487 nbt = new class_2487();
            nbt.method_10544("Pos", pos.method_10063());
            nbt.method_10566("State", class_2512.method_10686(this.state));
            if (this.blockEntityNbt != null) {
                nbt.method_10566("BlockEntity", this.blockEntityNbt.method_10553());
            }
            return nbt;
        }

        static BlockSnapshot fromNbt(class_2487 nbt) {
            class_2487 blockEntityNbt = nbt.method_10573("BlockEntity", 10) ? nbt.method_10562("BlockEntity").method_10553() : null;
            return new BlockSnapshot(class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")), blockEntityNbt);
        }
    }

    /**
     * nbt is never null here, since captureBlockEntityNbt only returns null when there is no block
     * entity.
     */
    private static class BlockEntitySnapshot {
        final class_2338 pos;
        final class_2680 state;
        final class_2487 nbt;

        private BlockEntitySnapshot(class_2338 pos, class_2680 state, class_2487 nbt) {
            this.pos = pos;
            this.state = state;
            this.nbt = nbt;
        }

        static BlockEntitySnapshot capture(class_2586 blockEntity) {
            return new BlockEntitySnapshot(blockEntity.method_11016().method_10062(), blockEntity.method_11010(), captureBlockEntityNbt(blockEntity));
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10544("Pos", this.pos.method_10063());
            compound.method_10566("State", class_2512.method_10686(this.state));
            compound.method_10566("Nbt", this.nbt.method_10553());
            return compound;
        }

        static BlockEntitySnapshot fromNbt(class_2487 nbt) {
            return new BlockEntitySnapshot(
                class_2338.method_10092(nbt.method_10537("Pos")),
                class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")),
                nbt.method_10562("Nbt").method_10553()
            );
        }
    }

    /**
     * chunkPos is where the entity was at capture; livingEntity selects NBT sanitizing; the
     * runtime parts are null for non-mobs and non-creepers.
     */
    private static class EntitySnapshot {
        final UUID uuid;
        final class_1923 chunkPos;
        final boolean livingEntity;
        final MobRuntimeSnapshot mobRuntimeSnapshot;
        final CreeperRuntimeSnapshot creeperRuntimeSnapshot;
        final class_2487 nbt;

        private EntitySnapshot(UUID uuid, class_1923 chunkPos, boolean livingEntity, MobRuntimeSnapshot mobRuntimeSnapshot, CreeperRuntimeSnapshot creeperRuntimeSnapshot, class_2487 nbt) {
            this.uuid = uuid;
            this.chunkPos = chunkPos;
            this.livingEntity = livingEntity;
            this.mobRuntimeSnapshot = mobRuntimeSnapshot;
            this.creeperRuntimeSnapshot = creeperRuntimeSnapshot;
            this.nbt = nbt;
        }

        static EntitySnapshot capture(class_1297 entity) {
            // Valkyrien entities are dropped before any NBT is written, so capture returns null
            // for them, just as it does when the entity declines to be saved. Callers must skip null
            // results rather than store them.
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }
            class_2487 nbt = new class_2487();
            if (!entity.method_5662(nbt)) {
                return null;
            }
            return new EntitySnapshot(
                entity.method_5667(),
                new class_1923(entity.method_24515()),
                entity instanceof class_1309,
                MobRuntimeSnapshot.capture(entity),
                CreeperRuntimeSnapshot.capture(entity),
                nbt.method_10553()
            );
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_25927("Uuid", this.uuid);
            compound.method_10569("ChunkX", this.chunkPos.field_9181);
            compound.method_10569("ChunkZ", this.chunkPos.field_9180);
            compound.method_10556("LivingEntity", this.livingEntity);
            compound.method_10566("Nbt", this.nbt.method_10553());
            if (this.mobRuntimeSnapshot != null) {
                compound.method_10566("MobRuntime", this.mobRuntimeSnapshot.toNbt());
            }
            if (this.creeperRuntimeSnapshot != null) {
                compound.method_10566("CreeperRuntime", this.creeperRuntimeSnapshot.toNbt());
            }
            return compound;
        }

        static EntitySnapshot fromNbt(class_2487 nbt) {
            return new EntitySnapshot(
                nbt.method_25926("Uuid"),
                new class_1923(nbt.method_10550("ChunkX"), nbt.method_10550("ChunkZ")),
                nbt.method_10577("LivingEntity"),
                nbt.method_10573("MobRuntime", 10) ? MobRuntimeSnapshot.fromNbt(nbt.method_10562("MobRuntime")) : null,
                nbt.method_10573("CreeperRuntime", 10) ? CreeperRuntimeSnapshot.fromNbt(nbt.method_10562("CreeperRuntime")) : null,
                nbt.method_10562("Nbt").method_10553()
            );
        }

        void restoreRuntime(class_3218 world, class_1297 entity) {
            if (this.mobRuntimeSnapshot != null) {
                this.mobRuntimeSnapshot.restore(world, entity);
            }
            if (this.creeperRuntimeSnapshot != null) {
                this.creeperRuntimeSnapshot.restore(entity);
            }
        }

        /**
         * Uses the stored id tag, so no live entity is needed.
         */
        boolean isCreateContraptionEntity() {
            return isCreateContraptionEntityId(this.nbt.method_10558("id"));
        }

        boolean isValkyrienEntity() {
            return isValkyrienEntityId(this.nbt.method_10558("id"));
        }
    }

    /**
     * Mob target kept by UUID.
     */
    private static class MobRuntimeSnapshot {
        final UUID targetUuid;

        private MobRuntimeSnapshot(UUID targetUuid) {
            this.targetUuid = targetUuid;
        }

        static MobRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1308 mobEntity) {
                class_1309 target = mobEntity.method_5968();
                return new MobRuntimeSnapshot(target == null ? null : target.method_5667());
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            if (this.targetUuid != null) {
                nbt.method_25927("TargetUuid", this.targetUuid);
            }
            return nbt;
        }

        static MobRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new MobRuntimeSnapshot(nbt.method_25928("TargetUuid") ? nbt.method_25926("TargetUuid") : null);
        }

        /**
         * No stored target clears the target. A stored one found in this world or the player list
         * becomes the target again; otherwise the target stays as the NBT load left it.
         */
        void restore(class_3218 world, class_1297 entity) {
            if (!(entity instanceof class_1308 mobEntity)) {
                return;
            }

            if (this.targetUuid == null) {
                mobEntity.method_5980(null);
                return;
            }

            class_1297 targetEntity = world.method_14190(this.targetUuid);
            // Fall back to the server's player list when the target is not a living entity in this world
            if (!(targetEntity instanceof class_1309)) {
                targetEntity = world.method_8503().method_3760().method_14602(this.targetUuid);
            }
            if (targetEntity instanceof class_1309 livingTarget) {
                mobEntity.method_5980(livingTarget);
            }
        }
    }

    /**
     * Creeper fuse progress, fuse speed and ignition, read through CreeperEntityAccessor and the
     * creeper's own methods.
     */
    private static class CreeperRuntimeSnapshot {
        final int lastFuseTime;
        final int currentFuseTime;
        final int fuseSpeed;
        final boolean ignited;

        private CreeperRuntimeSnapshot(int lastFuseTime, int currentFuseTime, int fuseSpeed, boolean ignited) {
            this.lastFuseTime = lastFuseTime;
            this.currentFuseTime = currentFuseTime;
            this.fuseSpeed = fuseSpeed;
            this.ignited = ignited;
        }

        static CreeperRuntimeSnapshot capture(class_1297 entity) {
            if (entity instanceof class_1548 creeperEntity) {
                CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
                return new CreeperRuntimeSnapshot(
                    accessor.rollbackResurgence$getLastFuseTime(),
                    accessor.rollbackResurgence$getCurrentFuseTime(),
                    creeperEntity.method_7007(),
                    creeperEntity.method_7000()
                );
            }
            return null;
        }

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10569("LastFuseTime", this.lastFuseTime);
            nbt.method_10569("CurrentFuseTime", this.currentFuseTime);
            nbt.method_10569("FuseSpeed", this.fuseSpeed);
            nbt.method_10556("Ignited", this.ignited);
            return nbt;
        }

        static CreeperRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new CreeperRuntimeSnapshot(
                nbt.method_10550("LastFuseTime"),
                nbt.method_10550("CurrentFuseTime"),
                nbt.method_10550("FuseSpeed"),
                nbt.method_10577("Ignited")
            );
        }

        void restore(class_1297 entity) {
            if (!(entity instanceof class_1548 creeperEntity)) {
                return;
            }

            CreeperEntityAccessor accessor = (CreeperEntityAccessor) creeperEntity;
            accessor.rollbackResurgence$setLastFuseTime(this.lastFuseTime);
            accessor.rollbackResurgence$setCurrentFuseTime(this.currentFuseTime);
            creeperEntity.method_7005(this.fuseSpeed);
            // Ignites only when the creeper is not already ignited.
            if (this.ignited && !creeperEntity.method_7000()) {
                creeperEntity.method_7004();
            }
        }
    }

    /**
     * Paths under the world's .return_by_death folder, the loaded state.json, the two runtime
     * snapshots and a busy flag shared with the IO thread.
     */
    private static class WorldContext {
        final Path worldRoot;
        final Path modPath;
        final Path statePath;
        final Path basePath;
        final Path latestPath;
        final Path baseRuntimePath;
        final Path latestRuntimePath;
        final AtomicBoolean snapshotInProgress;
        SnapshotState state;
        RuntimeSnapshot baseRuntimeSnapshot;
        RuntimeSnapshot latestRuntimeSnapshot;

        /**
         * Loads state.json; validateSnapshotState may then clear, and rewrite, flags whose folders
         * are missing.
         */
        private WorldContext(Path worldRoot) {
            this.worldRoot = normalizePath(worldRoot);
            this.modPath = this.worldRoot.resolve(MOD_FOLDER);
            this.statePath = this.modPath.resolve(STATE_FILE);
            this.basePath = this.modPath.resolve(SnapshotSlot.BASE.getDirectory());
            this.latestPath = this.modPath.resolve(SnapshotSlot.LATEST.getDirectory());
            this.baseRuntimePath = this.modPath.resolve(BASE_RUNTIME_FILE);
            this.latestRuntimePath = this.modPath.resolve(LATEST_RUNTIME_FILE);
            this.snapshotInProgress = new AtomicBoolean(false);
            this.state = loadState();
            validateSnapshotState();
        }

        /**
         * Chosen by what is loaded in memory, not by the state flags.
         */
        private RuntimeSnapshot getActiveRuntimeSnapshot() {
            if (this.latestRuntimeSnapshot != null) {
                return this.latestRuntimeSnapshot;
            }
            return this.baseRuntimeSnapshot;
        }

        private void setRuntimeSnapshot(SnapshotSlot slot, RuntimeSnapshot snapshot) {
            if (slot == SnapshotSlot.LATEST) {
                this.latestRuntimeSnapshot = snapshot;
            } else {
                this.baseRuntimeSnapshot = snapshot;
            }
        }

        private Path getRuntimePath(SnapshotSlot slot) {
            return slot == SnapshotSlot.LATEST ? this.latestRuntimePath : this.baseRuntimePath;
        }

        /**
         * Creates the mod folder and writes the compound with class_2507.method_30614.
         */
        private void writeRuntimeSnapshot(SnapshotSlot slot, class_2487 nbt) throws IOException {
            Files.createDirectories(this.modPath);
            class_2507.method_30614(nbt, getRuntimePath(slot).toFile());
        }

        /**
         * A missing file warns and leaves memory unchanged; an unreadable file is logged and
         * returns null.
         */
        private RuntimeSnapshot loadRuntimeSnapshot(SnapshotSlot slot) {
            Path runtimePath = getRuntimePath(slot);
            if (!Files.isRegularFile(runtimePath)) {
                LOGGER.warn("Runtime rollback snapshot is missing at {}; keeping memory snapshot empty", runtimePath);
                return null;
            }
            try {
                RuntimeSnapshot snapshot = RuntimeSnapshot.fromNbt(class_2507.method_30613(runtimePath.toFile()), slot);
                setRuntimeSnapshot(slot, snapshot);
                return snapshot;
            } catch (Exception exception) {
                LOGGER.error("Failed to load runtime rollback snapshot {}", runtimePath, exception);
                return null;
            }
        }

        /**
         * Loads only the slots that are flagged and not yet in memory.
         */
        private void loadRuntimeSnapshots() {
            if (this.state.hasBaseSnapshot && this.baseRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.BASE);
            }
            if (this.state.hasLatestSnapshot && this.latestRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.LATEST);
            }
        }

        /**
         * dirty is cleared only on success, so a failed write is tried again at the next flush.
         */
        private void persistRuntimeSnapshot(SnapshotSlot slot, RuntimeSnapshot snapshot) {
            if (snapshot == null) {
                return;
            }
            try {
                writeRuntimeSnapshot(slot, snapshot.toNbt());
                snapshot.dirty = false;
            } catch (Exception exception) {
                LOGGER.error("Failed to persist runtime rollback snapshot {}", getRuntimePath(slot), exception);
            }
        }

        private void flushDirtyRuntimeSnapshots() {
            if (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.dirty) {
                persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            }
            if (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.dirty) {
                persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
            }
        }

        /**
         * Writes both slots regardless of dirty.
         */
        private void persistRuntimeSnapshots() {
            persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
        }

        /**
         * A missing, unreadable or empty file gives a fresh SnapshotState with no slots.
         */
        private SnapshotState loadState() {
            try {
                if (Files.exists(this.statePath)) {
                    SnapshotState loadedState = GSON.fromJson(Files.readString(this.statePath, StandardCharsets.UTF_8), SnapshotState.class);
                    // Gson yields null for empty input, which also falls back to a fresh state.
                    if (loadedState != null) {
                        return loadedState;
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Failed to load rollback snapshot state {}", this.statePath, exception);
            }
            return new SnapshotState();
        }

        /**
         * Rewrites the whole file.
         */
        private void persistState() {
            try {
                Files.createDirectories(this.modPath);
                try (Writer writer = Files.newBufferedWriter(this.statePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(this.state, writer);
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to persist rollback snapshot state {}", this.statePath, exception);
            }
        }

        /**
         * A flag whose slot folder is gone is cleared along with its time and point; runtime
         * snapshots already in memory stay. state.json is rewritten only when something changed.
         */
        private void validateSnapshotState() {
            boolean changed = false;
            if (this.state.hasBaseSnapshot && !Files.isDirectory(this.basePath)) {
                LOGGER.warn("Base rollback snapshot is missing at {}; marking it unavailable", this.basePath);
                this.state.hasBaseSnapshot = false;
                this.state.baseTimestamp = 0L;
                this.state.basePoint = null;
                changed = true;
            }
            if (this.state.hasLatestSnapshot && !Files.isDirectory(this.latestPath)) {
                LOGGER.warn("Latest rollback snapshot is missing at {}; marking it unavailable", this.latestPath);
                this.state.hasLatestSnapshot = false;
                this.state.latestTimestamp = 0L;
                this.state.latestPoint = null;
                changed = true;
            }
            if (changed) {
                persistState();
            }
        }
    }
}
