package com.example.returnbydeath;

import com.example.returnbydeath.mixin.RaidManagerAccessor;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_18;
import net.minecraft.class_1928;
import net.minecraft.class_233;
import net.minecraft.class_234;
import net.minecraft.class_236;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_26;
import net.minecraft.class_2668;
import net.minecraft.class_2761;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3765;
import net.minecraft.class_3767;
import net.minecraft.class_5268;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Captures per-dimension world state (time, weather, wandering trader, scheduled events, raids)
 * and Valkyrien Skies ships so they can be written to NBT and later restored. Valkyrien Skies is
 * reached only through reflection, so this class loads without that mod present.
 */
public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable copy of one ship's identity, chunk-claim dimension, static flag, transform and
     * kinematics. Every field is a value copy, so later movement of the live ship does not alter
     * the snapshot.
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
            // A null claim dimension is stored as the empty string, which the dimension checks
            // below treat as "unknown".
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
         * Reads the live ship through reflection by method name. It throws if any of these methods
         * is absent, so callers must handle a failed capture.
         */
        static ValkyrienShipSnapshot capture(Object ship) throws ReflectiveOperationException {
            long id = ((Number) invokeNoArg(ship, "getId")).longValue();
            String slug = String.valueOf(invokeNoArg(ship, "getSlug"));
            String chunkClaimDimension = readChunkClaimDimension(ship);
            // Boolean.TRUE.equals treats a null or non-Boolean result as not static.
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
         * An unknown (empty) claim dimension matches every dimension, so such a ship is restored
         * in whichever world asks.
         */
        boolean belongsToDimension(String dimensionId) {
            return chunkClaimDimension.isEmpty() || chunkClaimDimension.equals(dimensionId);
        }

        /**
         * Unlike belongsToDimension, an unknown stored dimension is resolved against the live
         * ship's current claim dimension. If the live ship also reports none, the result is true
         * only when dimensionId is itself empty.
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
         * Tries the Valkyrien Skies teleport command first. If its classes or methods cannot be
         * resolved, it falls back to writing the transform directly. Flags are restored on either
         * path. A failure inside restoreDirectly still propagates to the caller.
         */
        void restore(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            boolean restoredViaTeleport = false;

            try {
                restoreViaValkyrienTeleport(world, shipWorld, ship);
                restoredViaTeleport = true;
            } catch (ReflectiveOperationException | LinkageError exception) {
                logValkyrienSkiesTeleportFailure(exception);
            }

            // Runs only when the teleport path threw. If teleport succeeded, writing the transform
            // again here could override what the teleport applied.
            if (!restoredViaTeleport) {
                restoreDirectly(ship);
            }

            restoreShipFlags(ship);
        }

        /**
         * Every class is looked up by name on each call. A missing class surfaces as
         * ClassNotFoundException, and an incompatible signature as NoSuchMethodException, so
         * restore() can fall back.
         */
        private void restoreViaValkyrienTeleport(class_3218 world, Object shipWorld, Object ship) throws ReflectiveOperationException {
            // The teleport data is built before the command lookups, so any failure in building it
            // also sends restore() down the direct path.
            Object teleportData = createShipTeleportData(getValkyrienDimensionId(world));

            Class<?> vsGameUtilsClass = Class.forName("org.valkyrienskies.mod.common.VSGameUtilsKt");
            Class<?> coreCommandsClass = Class.forName("org.valkyrienskies.core.internal.VsiCoreCommands");
            Class<?> serverShipWorldClass = Class.forName("org.valkyrienskies.core.api.world.ServerShipWorld");
            Class<?> serverShipClass = Class.forName("org.valkyrienskies.core.api.ships.ServerShip");
            Class<?> shipTeleportDataClass = Class.forName("org.valkyrienskies.core.internal.ShipTeleportData");

            // getVsCore is a static Kotlin top-level function, hence the null receiver.
            Object vsCore = vsGameUtilsClass.getMethod("getVsCore").invoke(null);
            coreCommandsClass.getMethod("teleportShip", serverShipWorldClass, serverShipClass, shipTeleportDataClass)
                    .invoke(vsCore, shipWorld, ship, teleportData);
        }

        private Object createShipTeleportData(String dimensionId) throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
            Class<?> quaterniondcClass = Class.forName("org.joml.Quaterniondc");
            Class<?> shipTeleportDataImplClass = Class.forName("org.valkyrienskies.core.impl.game.ShipTeleportDataImpl");
            Constructor<?> constructor = shipTeleportDataImplClass.getConstructor(
                    vector3dcClass,
                    quaterniondcClass,
                    vector3dcClass,
                    vector3dcClass,
                    String.class,
                    Double.class,
                    vector3dcClass
            );
            // Argument order must match the constructor resolved above: position, rotation,
            // velocity, angular velocity, dimension, scale, and a final vector passed as null.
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
         * The teleport data takes a single scale value, so a non-uniform scale is passed as null
         * and not approximated. For example, (2, 2, 2.0000005) counts as uniform 2.0, while (2, 2,
         * 2.1) gives null.
         */
        private Double uniformScaleOrNull() {
            double epsilon = 0.000001d;
            if (Math.abs(scaling.x - scaling.y) > epsilon || Math.abs(scaling.x - scaling.z) > epsilon) {
                return null;
            }
            return scaling.x;
        }

        /**
         * Prefers setting the transform together with velocity. If withVelocity or setKinematics
         * is unavailable, it sets the transform alone and loses the saved velocity.
         */
        private void restoreDirectly(Object ship) throws ReflectiveOperationException {
            Object transform = createBodyTransform();
            boolean restoredKinematics = false;

            try {
                Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
                Class<?> bodyTransformClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyTransform");
                Class<?> bodyKinematicsClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyKinematics");
                Method withVelocityMethod = bodyTransformClass.getMethod("withVelocity", vector3dcClass, vector3dcClass);
                Object kinematics = withVelocityMethod.invoke(transform, velocity.toJomlVector3d(), angularVelocity.toJomlVector3d());
                ship.getClass().getMethod("setKinematics", bodyKinematicsClass).invoke(ship, kinematics);
                restoredKinematics = true;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall back to setting the transform alone below.
            }

            if (!restoredKinematics) {
                // This lookup is repeated here because the first one may have been the step that
                // failed.
                Class<?> bodyTransformClass = Class.forName("org.valkyrienskies.core.api.bodies.properties.BodyTransform");
                ship.getClass().getMethod("unsafeSetTransform", bodyTransformClass).invoke(ship, transform);
            }
        }

        /**
         * Each flag is set independently, so a missing setStatic does not stop setNeedsUpdating.
         */
        private void restoreShipFlags(Object ship) {
            try {
                ship.getClass().getMethod("setStatic", boolean.class).invoke(ship, staticShip);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Optional; skipped when the method is unavailable.
            }

            try {
                // Marks the ship dirty so the changed transform is picked up.
                ship.getClass().getMethod("setNeedsUpdating", boolean.class).invoke(ship, true);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Optional; skipped when the method is unavailable.
            }
        }

        /**
         * Builds a transform from the snapshot. Scaling and positionInModel are included here,
         * unlike in the teleport data.
         */
        private Object createBodyTransform() throws ReflectiveOperationException {
            Class<?> vector3dcClass = Class.forName("org.joml.Vector3dc");
            Class<?> quaterniondcClass = Class.forName("org.joml.Quaterniondc");
            Class<?> bodyTransformImplClass = Class.forName("org.valkyrienskies.core.impl.bodies.properties.BodyTransformImpl");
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
         * Tag names here must match those read in fromNbt.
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

        /**
         * ChunkClaimDimension is read only if it is a string tag (type 8), otherwise it is treated
         * as unknown. Velocity and AngularVelocity default to zero when absent or not compounds
         * (type 10).
         */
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
     * Plain x/y/z copy of a JOML vector, so the snapshot holds no reference to the live object.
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

        /**
         * Creates the JOML vector reflectively, so JOML is needed only when a ship is actually
         * restored.
         */
        Object toJomlVector3d() throws ReflectiveOperationException {
            Class<?> vector3dClass = Class.forName("org.joml.Vector3d");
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
     * Plain x/y/z/w copy of a JOML quaternion. Component order matches the Quaterniond(x, y, z, w)
     * constructor used in toJomlQuaterniond.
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
            Class<?> quaterniondClass = Class.forName("org.joml.Quaterniond");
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
     * Saved data for one persistent state id. When existed is false, the state was not present and
     * nbt is an empty compound.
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
         * Writes the live state into a fresh compound and copies it. Any exception is logged and
         * yields null, so callers must skip null snapshots.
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
         * Reads the state's stored file without loading it. Failures are logged and return null,
         * the same as capture.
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

        /**
         * Deep-copies nbt so the copy and the original can be changed independently.
         */
        PersistentStateSnapshot copy() {
            return new PersistentStateSnapshot(id, existed, nbt.method_10553());
        }

        class_2487 toNbt() {
            class_2487 compound = new class_2487();
            compound.method_10582("Id", id);
            compound.method_10556("Existed", existed);
            // Data is written only for states that existed. fromNbt reads Data back only under the
            // same condition.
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
     * Overworld-level values saved with a world: clock, weather timers, wandering trader state,
     * the scheduled-event timer, and raid manager data.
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
            // The cast assumes the world's properties implement class_5268. If they do not, it
            // throws ClassCastException.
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
            // The list and raid compound are copied on write so the saved NBT never shares tags
            // with this snapshot.
            nbt.method_10566("ScheduledEvents", scheduledEvents.method_10612());
            nbt.method_10566("RaidManager", raidManagerNbt.method_10553());
            return nbt;
        }

        static WorldStateSnapshot fromNbt(class_2487 nbt) {
            // The trader id is optional. A missing tag restores null, which clears any current
            // trader id.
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
         * Order matters: all properties and the timer and raids are set before syncToPlayers, so
         * clients receive the restored values.
         */
        void restore(MinecraftServer server, class_3218 world) {
            class_5268 properties = (class_5268) world.method_8401();
            properties.method_29034(time);
            world.method_29199(timeOfDay);
            // The weather call sets the clear, rain and flag values together. The thunder timer is
            // not among its arguments, so it is set separately below.
            world.method_27910(clearWeatherTime, rainTime, raining, thundering);
            properties.method_173(thunderTime);
            properties.method_18041(wanderingTraderSpawnDelay);
            properties.method_18042(wanderingTraderSpawnChance);
            properties.method_18040(wanderingTraderId);
            restoreScheduledEvents(properties.method_143(), scheduledEvents);
            restoreRaids(world, raidManagerNbt);
            syncToPlayers(world);
        }

        void syncToPlayer(class_3222 player) {
            player.field_13987.method_14364(new class_2761(
                    player.method_51469().method_8510(),
                    player.method_51469().method_8532(),
                    player.method_51469().method_8450().method_8355(class_1928.field_19396)
            ));
            // Sends the start or stop rain event first, then explicit rain and thunder levels (1
            // or 0), so clients switch at once instead of fading.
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
         * Replaces all scheduled events. Names are copied into a list first because removing while
         * iterating the live name set could fail.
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
                // Events whose callback cannot be deserialized are dropped silently, not kept.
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
         * Loads a throwaway raid manager from the snapshot and moves its raids into the world's
         * existing manager. The world keeps its own manager instance and only its contents are
         * replaced.
         */
        private static void restoreRaids(class_3218 world, class_2487 raidManagerNbt) {
            class_3767 currentRaidManager = world.method_19495();
            class_3767 restoredRaidManager = class_3767.method_77(world, raidManagerNbt.method_10553());

            RaidManagerAccessor currentAccessor = (RaidManagerAccessor) currentRaidManager;
            RaidManagerAccessor restoredAccessor = (RaidManagerAccessor) restoredRaidManager;

            Map<Integer, class_3765> currentRaids = currentAccessor.rollbackResurgence$getRaids();
            // Clears before putAll, so raids started after the snapshot are removed, not merged.
            currentRaids.clear();
            currentRaids.putAll(restoredAccessor.rollbackResurgence$getRaids());
            // The id counter and tick come from the raw NBT. Missing keys read as 0.
            currentAccessor.rollbackResurgence$setNextAvailableId(raidManagerNbt.method_10550("NextAvailableID"));
            currentAccessor.rollbackResurgence$setCurrentTime(raidManagerNbt.method_10550("Tick"));
            // Marks the manager dirty so the restored raids are saved.
            currentRaidManager.method_80();
        }
    }
}
