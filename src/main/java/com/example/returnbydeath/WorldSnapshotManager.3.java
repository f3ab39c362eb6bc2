package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final UUID CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID = UUID.fromString("cd7d9438-5bf7-4c08-92c4-f3b6b3183814");

    private final Map<UUID, Long> lastDeathRollbackTicks = new ConcurrentHashMap<>();
    private final Map<UUID, ChainedDeathRollbackPenalty> chainedDeathRollbackHealthPenalties = new ConcurrentHashMap<>();
    private MinecraftServer currentServer;
    private long serverTicks;

    private static class ChainedDeathRollbackPenalty {
        int stacks;
        long expiresAtTick;

        private ChainedDeathRollbackPenalty(int stacks, long expiresAtTick) {
            this.stacks = stacks;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Rolls the server back to a captured snapshot and returns the players whose own state was
     * restored. Order matters: players are frozen and emptied of open screens and motion first,
     * ship controls are zeroed before world state and blocks change, and players are restored only
     * after blocks, entities and persistent states so they land in the restored world.
     */
    private List<class_3222> restoreRuntimeSnapshot(MinecraftServer server, List<class_3222> players, WorldContext context, RuntimeSnapshot snapshot, Map<UUID, Integer> witchFragranceAmplifiers, Set<UUID> deathEffectPlayerUuids) {
        List<class_3222> restoredPlayers = new ArrayList<>();
        // Marks the snapshot as mid-restore for the whole operation; the finally block clears it
        // even when a step throws, so the flag can never stay set.
        snapshot.restoring = true;

        try {
            for (class_3222 player : players) {
                ReturnByDeathMod.playRollbackFlash(player);
                ReturnByDeathMod.freezeInput(player, 10);
                preparePlayerForRollback(player);
            }

            // Ship pilot input is zeroed before anything moves so a seated pilot cannot keep
            // driving a ship while its transform is being reset.
            neutralizeValkyrienShipControls(server, snapshot);
            restoreWorldStates(server, snapshot);
            // Live contraptions are discarded before blocks are written back, so restored blocks
            // are not overwritten or duplicated by contraptions still in motion.
            discardLiveCreateContraptionsBeforeBlockRestore(server, snapshot);

            restoreBlocks(server, snapshot);
            restoreBlockEntities(server, snapshot);
            restoreEntities(server, snapshot);
            restorePersistentStates(server, snapshot);

            // Ship transforms are restored after blocks and entities, once the world they sit in
            // has been rolled back.
            restoreValkyrienShips(server, snapshot);

            for (class_3222 player : players) {
                if (restorePlayer(server, player, snapshot)) {
                    restoredPlayers.add(player);
                }
            }

            // Only players that restorePlayer accepted get world sync, fragrance and nausea; the
            // rest are skipped entirely.
            for (class_3222 player : restoredPlayers) {
                syncPlayerWorldState(player, snapshot);
                boolean applyDeathEffects = deathEffectPlayerUuids.contains(player.method_5667());
                // A missing entry defaults to -1, which is passed on as "no fragrance amplifier".
                restoreWitchFragrance(player, witchFragranceAmplifiers.getOrDefault(player.method_5667(), -1), applyDeathEffects);
                if (applyDeathEffects) {
                    applyDeathRollbackNausea(player);
                }
            }

            // The change log is cleared only after every restore step, then the snapshot is
            // persisted, so the saved slot matches the state just restored.
            snapshot.clearChangeLog();
            context.persistRuntimeSnapshot(snapshot.slot, snapshot);

            for (class_3222 player : restoredPlayers) {
                ReturnByDeathMod.playReloadSound(player);
            }

            return restoredPlayers;
        } finally {
            snapshot.restoring = false;
        }
    }

    /**
     * Clears velocity and fall distance so a player does not carry momentum or take fall damage
     * from before the rollback.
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

    private void closeOpenHandledScreen(class_3222 player) {
        // Only closes the screen when a container other than the player's own inventory handler is
        // open.
        if (player.field_7512 != player.field_7498) {
            player.method_7346();
        }
    }

    private void restoreWorldStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null || dimensionSnapshot.worldState == null) {
                continue;
            }
            dimensionSnapshot.worldState.restore(server, world);
        }
    }

    private void syncPlayerWorldState(class_3222 player, RuntimeSnapshot snapshot) {
        DimensionSnapshot dimensionSnapshot = snapshot.dimensions.get(player.method_51469().method_27983());
        if (dimensionSnapshot == null || dimensionSnapshot.worldState == null) {
            return;
        }

        dimensionSnapshot.worldState.syncToPlayer(player);
    }

    private void applyDeathRollbackNausea(class_3222 player) {
        // Nausea level follows the fragrance stacks (capped at 5); extra stacks lengthen the effect.
        int layers = Math.max(1, getWitchFragranceAmplifier(player) + 1);
        int level = Math.min(layers, 5);
        int durationTicks = layers <= 5 ? 20 : Math.min(600, (layers - 5 + 1) * 20);
        // The amplifier passed is level - 1, so it ranges 0 to 4.
        player.method_6092(new class_1293(class_1294.field_5916, durationTicks, level - 1, false, false, true));
    }

    /**
     * Tracks rollbacks per player by server tick. A second rollback within 200 ticks adds a stack,
     * lowers max health by one point per stack and takes one point of current health, never going
     * below 1. Every call records the tick, so the chain continues as long as rollbacks stay 200
     * ticks apart or closer.
     */
    private void applyChainedDeathRollbackHealthPenalty(MinecraftServer server, class_3222 player) {
        UUID playerUuid = player.method_5667();
        long now = serverTicks;
        Long lastRollbackTick = lastDeathRollbackTicks.get(playerUuid);
        // A rollback within 200 ticks of the previous one adds a stack of the health penalty.
        if (lastRollbackTick != null && now - lastRollbackTick <= 200L) {
            ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(playerUuid);
            // An expired or absent penalty starts fresh at zero stacks before being incremented,
            // so a new chain always begins at one stack.
            if (penaltyState == null || penaltyState.expiresAtTick <= now) {
                penaltyState = new ChainedDeathRollbackPenalty(0, now);
                chainedDeathRollbackHealthPenalties.put(playerUuid, penaltyState);
            }

            penaltyState.stacks++;
            // Each new rollback pushes the expiry 200 ticks past now, so stacks survive as long as
            // the chain continues.
            penaltyState.expiresAtTick = now + 200L;
            updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
            float currentHealth = player.method_6032();
            float reducedHealth = Math.max(1.0F, currentHealth - 1.0F);
            // At 1 health or less nothing is reduced and no health update is sent.
            if (reducedHealth < currentHealth) {
                player.method_6033(reducedHealth);
                // Marks health for resync and refreshes the player's info from the player list so
                // the client sees the new values immediately.
                player.method_14217();
                server.method_3760().method_14594(player);
            }
        }

        lastDeathRollbackTicks.put(playerUuid, now);
    }

    /**
     * Keeps exactly one additive max-health modifier under the fixed UUID, worth minus one point
     * per active stack. A count of zero or less removes it.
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

        // The attribute value already includes any existing additive penalty, so it is added back
        // to get the unpenalized max; without this, each update would stack on the already reduced
        // value.
        double unpenalizedMaxHealth = maxHealthAttribute.method_6194();
        if (existingModifier != null && existingModifier.method_6182() == class_1322.class_1323.field_6328) {
            unpenalizedMaxHealth -= existingModifier.method_6186();
        }

        // The penalty never drops max health below 1. Example: unpenalized 20 with 25 stacks gives
        // min(25, 19) = 19, leaving 1 max health.
        double maxHealthPenalty = Math.min(activePenaltyCount * 1.0F, Math.max(0.0, unpenalizedMaxHealth - 1.0));
        if (maxHealthPenalty <= 0.0) {
            if (existingModifier != null) {
                maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
            }
            return;
        }

        double expectedModifierValue = -maxHealthPenalty;
        // An identical modifier is left in place, since re-adding it every tick would churn the
        // attribute for no change.
        if (existingModifier != null
                && existingModifier.method_6182() == class_1322.class_1323.field_6328
                && Math.abs(existingModifier.method_6186() - expectedModifierValue) < 0.0001) {
            return;
        }

        // The modifier is removed before being re-added because the attribute rejects a second
        // modifier with the same UUID.
        maxHealthAttribute.method_6200(CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID);
        maxHealthAttribute.method_26835(new class_1322(
                CHAINED_DEATH_ROLLBACK_MAX_HEALTH_MODIFIER_ID,
                "Chained death rollback max health penalty",
                expectedModifierValue,
                class_1322.class_1323.field_6328
        ));
    }

    /**
     * Runs every server tick. Live penalties are reapplied to online players so max health stays
     * correct after attribute changes, and expired ones are dropped with their modifier removed.
     * Offline players keep their entries until expiry but get no modifier update.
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
        // Rollback times older than 200 ticks can no longer start a chain, so they are discarded
        // to keep the map bounded.
        lastDeathRollbackTicks.entrySet().removeIf(entry -> now - entry.getValue() > 200L);
    }

    /**
     * Reapplies an unexpired penalty to a player and clamps current health to the reduced max,
     * since health above the new max would otherwise persist.
     */
    private void reapplyChainedDeathRollbackHealthPenalty(class_3222 player) {
        ChainedDeathRollbackPenalty penaltyState = chainedDeathRollbackHealthPenalties.get(player.method_5667());
        if (penaltyState == null || penaltyState.expiresAtTick <= serverTicks) {
            return;
        }

        updateChainedDeathRollbackMaxHealthPenalty(player, penaltyState.stacks);
        if (player.method_6032() > player.method_6063()) {
            player.method_6033(player.method_6063());
        }
        player.method_14217();
        player.method_5682().method_3760().method_14594(player);
    }

    private void restorePersistentStates(MinecraftServer server, RuntimeSnapshot snapshot) {
        for (DimensionSnapshot dimensionSnapshot : snapshot.dimensions.values()) {
            class_3218 world = server.method_3847(dimensionSnapshot.dimension);
            if (world == null || dimensionSnapshot.changedPersistentStates.isEmpty()) {
                continue;
            }

            class_26 manager = world.method_17983();
            for (PersistentStateSnapshot persistentStateSnapshot : dimensionSnapshot.changedPersistentStates.values()) {
                // Only ids accepted by shouldRestorePersistentState are touched; all others keep
                // their live values.
                if (!shouldRestorePersistentState(persistentStateSnapshot.id)) {
                    continue;
                }
                restorePersistentState(world, manager, persistentStateSnapshot);
            }
        }
    }

    /**
     * Restores one persistent state both on disk and in the manager's loaded map, so the next read
     * sees the snapshot either way. Failures are logged and the rest of the restore carries on.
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

            writePersistentStateFile(manager, snapshot.id, snapshot.nbt);

            // Replace the loaded instance too; if it cannot be rebuilt, evict it so it reloads from the file.
            Function<class_2487, ? extends class_18> factory = getPersistentStateFactory(manager, snapshot.id);
            class_18 restoredState = null;
            if (factory != null) {
                try {
                    // Builds from a copy of the NBT so the factory cannot mutate the snapshot's
                    // data, which must stay intact for later rollbacks.
                    restoredState = factory.apply(snapshot.nbt.method_10553());
                } catch (Exception exception) {
                    LOGGER.warn("Failed to rebuild persistent state {} for {}; it will be reloaded lazily",
                            snapshot.id, dimensionId(world.method_27983()), exception);
                }
            }
            if (restoredState != null) {
                // Marks the rebuilt state clean, since its file was just written and saving it
                // again is not needed.
                restoredState.method_78(false);
                loadedStates.put(snapshot.id, restoredState);
                cachePersistentStateReference(restoredState, world.method_27983(), snapshot.id);
            } else {
                loadedStates.remove(snapshot.id);
            }
        } catch (Exception exception) {
            LOGGER.error("Failed to restore persistent state {} for {}", snapshot.id, dimensionId(world.method_27983()), exception);
        }
    }

    private void restoreValkyrienShips(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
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

    private void neutralizeValkyrienShipControls(MinecraftServer server, RuntimeSnapshot snapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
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
     * Looks up each snapshotted ship by id in the live ship world and neutralizes only ships that
     * still exist in this dimension. One reflection failure ends the whole batch after being
     * logged.
     */
    private static void neutralizeValkyrienShipControlBatch(class_3218 world, Iterable<ValkyrienShipSnapshot> shipSnapshots) {
        try {
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            Method getByIdMethod = allShips.getClass().getMethod("getById", long.class);
            String dimensionId = getValkyrienDimensionId(world);

            for (ValkyrienShipSnapshot shipSnapshot : shipSnapshots) {
                if (!shipSnapshot.belongsToDimension(dimensionId)) {
                    continue;
                }
                Object ship = getByIdMethod.invoke(allShips, shipSnapshot.id);
                if (ship != null && shipSnapshot.belongsToLiveShipDimension(dimensionId, ship)) {
                    neutralizeValkyrienShipControl(ship);
                }
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            logEurekaShipControlFailure(exception);
        }
    }

    private static void neutralizeValkyrienShipControl(Object ship) throws ReflectiveOperationException {
        // Zero the seated pilot's input on the ship attachment.
        Object seatedControl = getShipAttachment(ship, "org.valkyrienskies.mod.api.SeatedControllingPlayer");
        if (seatedControl != null) {
            invokeSingleArgMethodIfPresent(seatedControl, "setForwardImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setLeftImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setUpImpulse", 0F);
            invokeSingleArgMethodIfPresent(seatedControl, "setSprintOn", false);
            invokeSingleArgMethodIfPresent(seatedControl, "setCruise", false);
        }

        // The Eureka attachment class is only looked up when that mod is loaded, because
        // Class.forName would throw without it.
        if (!FabricLoader.getInstance().isModLoaded("vs_eureka")) {
            return;
        }

        // Reset Eureka's power, speed, force and cruise state on its ship control attachment.
        Object eurekaControl = getShipAttachment(ship, "org.valkyrienskies.eureka.ship.EurekaShipControl");
        if (eurekaControl == null) {
            return;
        }
        invokeSingleArgMethodIfPresent(eurekaControl, "setCruising", false);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerLinear", 0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setPowerAngular", 0D);
        invokeSingleArgMethodIfPresent(eurekaControl, "setOldSpeed", 0D);
        // Direct field writes reach internal control state that has no setters; missing fields are
        // skipped so differing versions still work.
        setFieldIfPresent(eurekaControl, "controlData", null);
        setFieldIfPresent(eurekaControl, "extraForceLinear", 0D);
        setFieldIfPresent(eurekaControl, "extraForceAngular", 0D);
        setFieldIfPresent(eurekaControl, "wasCruisePressed", false);
        setFieldIfPresent(eurekaControl, "isCruising", false);
    }

    /**
     * Returns null when the ship has no getAttachment method, but throws if the attachment class
     * itself cannot be loaded.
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
     * Calls the first public one-argument method with the given name; if a name is overloaded,
     * which overload gets called depends on reflection order.
     */
    private static void invokeSingleArgMethodIfPresent(Object target, String methodName, Object value) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1) {
                method.invoke(target, value);
                return;
            }
        }
    }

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
     * Runs every tick for players seated in ship mounting entities. The first reflection failure
     * stops the loop for this tick, so one broken call is logged once rather than per player.
     */
    private void tickEurekaMountedPlayerRepair(MinecraftServer server) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies") || !FabricLoader.getInstance().isModLoaded("vs_eureka")) {
            return;
        }

        for (class_3222 player : server.method_3760().method_14571()) {
            class_1297 vehicle = player.method_5854();
            // The class is matched by name so this code does not link against the ship mod at load
            // time.
            if (vehicle == null || !"org.valkyrienskies.mod.common.entity.ShipMountingEntity".equals(vehicle.getClass().getName())) {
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

    private static void repairMountedEurekaShipControl(class_3222 player, class_1297 vehicle) throws ReflectiveOperationException {
        Object ship = getValkyrienLoadedShipManagingPos(player.method_51469(), vehicle.method_24515());
        if (ship == null) {
            return;
        }

        Object eurekaControl = getShipAttachment(ship, "org.valkyrienskies.eureka.ship.EurekaShipControl");
        if (eurekaControl == null) {
            return;
        }

        // Mark the mount entity as controller and bind the live player as the seated pilot.
        Method isControllerMethod = vehicle.getClass().getMethod("isController");
        if (!Boolean.TRUE.equals(isControllerMethod.invoke(vehicle))) {
            invokeSingleArgMethodIfPresent(vehicle, "setController", true);
        }
        invokeSingleArgMethodIfPresent(eurekaControl, "setSeatedPlayer", player);
    }

    /**
     * Replaces the dimension's ship snapshots with those currently in this dimension. If the ship
     * collection is not iterable, the earlier snapshots are kept as they are.
     */
    private static void captureValkyrienShips(class_3218 world, DimensionSnapshot dimensionSnapshot) {
        if (!FabricLoader.getInstance().isModLoaded("valkyrienskies")) {
            return;
        }

        try {
            String dimensionId = getValkyrienDimensionId(world);
            Object shipWorld = getValkyrienShipWorld(world);
            Object allShips = getValkyrienAllShips(shipWorld);
            if (!(allShips instanceof Iterable<?> ships)) {
                return;
            }

            // Cleared only after all lookups succeed, so a failed lookup leaves the previous
            // capture intact.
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
     * Returns the number of ships restored; any reflection failure logs and returns 0, even if
     * some ships had already been restored.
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

    private static Object getValkyrienShipWorld(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        return vsGameUtilsClass.getMethod("getShipObjectWorld", class_3218.class).invoke(null, world);
    }

    private static Object getValkyrienAllShips(Object shipWorld) throws ReflectiveOperationException {
        return shipWorld.getClass().getMethod("getAllShips").invoke(shipWorld);
    }

    private static String getValkyrienDimensionId(class_3218 world) throws ReflectiveOperationException {
        Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
        // String.valueOf turns a null id into the text "null" rather than throwing.
        return String.valueOf(vsGameUtilsClass.getMethod("getDimensionId", class_1937.class).invoke(null, world));
    }

    private static Object getValkyrienLoadedShipManagingPos(class_3218 world, class_2338 pos) throws ReflectiveOperationException {
        return getValkyrienLoadedShipManagingPosMethod().invoke(null, world, pos);
    }
}
