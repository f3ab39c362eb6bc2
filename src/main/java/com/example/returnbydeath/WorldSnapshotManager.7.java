package com.example.returnbydeath;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public class WorldSnapshotManager {
        private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> CREATE_CONTRAPTION_ENTITY_IDS = Set.of(
                "create:contraption",
                "create:stationary_contraption",
                "create:gantry_contraption",
                "create:carriage_contraption"
        );
        private static class SnapshotPoint {
                String dimension = "minecraft:overworld";
                double x;
                double y;
                double z;
                float yaw;
                float pitch;
                long capturedAt;

                /**
                 * capturedAt is left at 0 here; callers that need a capture time must set it.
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
                 * Copies every field, including capturedAt, so a copied point is independent of
                 * the original.
                 */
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

        /**
         * Matches either a known registry id or, as a fallback, a class in Create's contraptions
         * package whose name ends in ContraptionEntity.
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
         * Matches the valkyrienskies namespace by registry id, or any entity class under the
         * org.valkyrienskies package.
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
         * Only non-vanilla saved data is captured; empty ids, null states and Valkyrien Skies ship
         * data are excluded.
         */
        private static boolean shouldCapturePersistentState(String id, class_18 state) {
                if (id == null || id.isEmpty() || state == null) {
                        return false;
                }
                if (isValkyrienPersistentState(id, state)) {
                        return false;
                }
                // Vanilla states are skipped by package prefix of the runtime class.
                return !state.getClass().getName().startsWith("net.minecraft.");
        }

        /**
         * Restore applies only the id check, since no state instance is available at that point.
         */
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
                return "vs_ship_data".equals(id);
        }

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
                 * The serialized player data is copied so later changes to the live player cannot
                 * alter the snapshot.
                 */
                static PlayerSnapshot capture(class_3222 player) {
                        return new PlayerSnapshot(
                                        player.method_5667(),
                                        player.method_51469().method_27983(),
                                        SnapshotPoint.of(player),
                                        player.method_5647(new class_2487()).method_10553());
                }

                PlayerSnapshot copy() {
                        return new PlayerSnapshot(uuid, dimension, point.copy(), nbt.method_10553());
                }

                /**
                 * Writes a copy of the player data, so the serialized form and this snapshot share
                 * no mutable compound.
                 */
                class_2487 toNbt() {
                        class_2487 compound = new class_2487();
                        compound.method_25927("Uuid", uuid);
                        compound.method_10582("Dimension", dimensionId(dimension));
                        compound.method_10566("Point", writeSnapshotPoint(point));
                        compound.method_10566("Player", nbt.method_10553());
                        return compound;
                }

                /**
                 * Missing keys read back as NBT defaults, so a point without Dimension gets an
                 * empty string rather than the overworld default.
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
         * The two slots map to fixed directory names; BASE uses snapshot_0 and LATEST uses
         * snapshot_1.
         */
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

        private static String dimensionId(class_5321<class_1937> dimension) {
                return dimension.method_29177().toString();
        }

        /**
         * Builds a world registry key from a namespaced id string such as minecraft:overworld.
         */
        private static class_5321<class_1937> worldKey(String id) {
                return class_5321.method_29179(class_7924.field_41223, new class_2960(id));
        }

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
         * Stores the six box bounds under separate keys; readBox expects exactly these names.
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
         * Only public no-argument methods are found, since getMethod ignores non-public ones.
         */
        private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
                return target.getClass().getMethod(methodName).invoke(target);
        }

        /**
         * Fails with ClassCastException if the method does not return a Number.
         */
        private static double invokeDoubleNoArg(Object target, String methodName) throws ReflectiveOperationException {
                return ((Number) invokeNoArg(target, methodName)).doubleValue();
        }

        /**
         * Returns null for a missing block entity; otherwise a copy of its saved data, with Create
         * belt queues merged in where applicable.
         */
        private static class_2487 captureBlockEntityNbt(class_2586 blockEntity) {
                if (blockEntity == null) {
                        return null;
                }
            class_2487 nbt = blockEntity.method_38243().method_10553();
            mergeCreateBeltPendingItemsIntoSnapshot(blockEntity, nbt);
            return nbt;
        }

    @SuppressWarnings("unchecked")
    private static void mergeCreateBeltPendingItemsIntoSnapshot(class_2586 blockEntity, class_2487 blockEntityNbt) {
            if (!"com.simibubi.create.content.kinetics.belt.BeltBlockEntity".equals(blockEntity.getClass().getName())) {
                return;
            }
            // Type 10 is the NBT compound tag id, so belts whose saved data has no Inventory
            // compound are left as saved.
            if (!blockEntityNbt.method_10573("Inventory", 10)) {
                return;
            }
            try {
                Object inventory = blockEntity.getClass().getMethod("getInventory").invoke(blockEntity);
                if (inventory == null) {
                    return;
                }
                java.lang.reflect.Field itemsField = inventory.getClass().getDeclaredField("items");
                java.lang.reflect.Field toInsertField = inventory.getClass().getDeclaredField("toInsert");
                java.lang.reflect.Field toRemoveField = inventory.getClass().getDeclaredField("toRemove");
                java.lang.reflect.Field beltMovementPositiveField = inventory.getClass().getDeclaredField("beltMovementPositive");
                itemsField.setAccessible(true);
                toInsertField.setAccessible(true);
                toRemoveField.setAccessible(true);
                beltMovementPositiveField.setAccessible(true);

                List<Object> items = (List<Object>) itemsField.get(inventory);
                List<Object> toInsert = (List<Object>) toInsertField.get(inventory);
                Collection<Object> toRemove = (Collection<Object>) toRemoveField.get(inventory);
                // With nothing queued for insertion or removal, the saved Items list already
                // matches the live belt and is kept as is.
                if ((toInsert == null || toInsert.isEmpty()) && (toRemove == null || toRemove.isEmpty())) {
                    return;
                }

                // Works on a copy so the live belt inventory and its pending queues are never
                // modified by taking a snapshot.
                List<Object> snapshotItems = new ArrayList<>(items);
                if (toRemove != null && !toRemove.isEmpty()) {
                    // Removals are applied before insertions, so an item queued in both lists ends
                    // up present once in the snapshot.
                    snapshotItems.removeAll(toRemove);
                }
                if (toInsert != null && !toInsert.isEmpty()) {
                    boolean beltMovementPositive = beltMovementPositiveField.getBoolean(inventory);
                    for (Object transportedItem : toInsert) {
                        insertCreateBeltSnapshotItem(snapshotItems, transportedItem, beltMovementPositive);
                    }
                }

                class_2499 itemsNbt = new class_2499();
                for (Object transportedItem : snapshotItems) {
                    class_2487 itemNbt = serializeCreateTransportedItem(transportedItem);
                    if (itemNbt != null) {
                        itemsNbt.add(itemNbt);
                    }
                }

                // Rewrites only the Items list of the Inventory compound, so the snapshot reflects
                // the belt as it will be once queued inserts and removals settle.
                blockEntityNbt.method_10562("Inventory").method_10566("Items", itemsNbt);
            } catch (Exception exception) {
                LOGGER.debug("Failed to merge Create belt pending items into snapshot at {}", blockEntity.method_11016(), exception);
            }
        }

    /**
     * Keeps the list in belt order: on a positive belt the new item goes before the first existing
     * item that compares greater, otherwise before the first that does not.
     */
    private static void insertCreateBeltSnapshotItem(List<Object> items, Object newItem, boolean beltMovementPositive) {
            int index = 0;
            for (Object item : items) {
                // A comparison that fails counts as 0, which on a positive belt never stops the
                // scan and on a negative belt stops at the first item; either way the item is
                // still inserted.
                if (compareCreateTransportedItems(item, newItem) > 0 == beltMovementPositive) {
                    break;
                }
                index++;
            }
            items.add(index, newItem);
        }

        /**
         * Looks up compareTo by the runtime class of the other item; any reflective failure is
         * reported as equal rather than aborting the snapshot.
         */
        private static int compareCreateTransportedItems(Object item, Object otherItem) {
            try {
                java.lang.reflect.Method compareToMethod = item.getClass().getMethod("compareTo", otherItem.getClass());
                return ((Number) compareToMethod.invoke(item, otherItem)).intValue();
            } catch (Exception ignored) {
                return 0;
            }
        }

        private static class_2487 serializeCreateTransportedItem(Object transportedItem) {
            try {
                Object itemToSerialize = transportedItem;
                // fullCopy is optional; without it the live item itself is serialized.
                try {
                    itemToSerialize = transportedItem.getClass().getMethod("fullCopy").invoke(transportedItem);
                } catch (NoSuchMethodException ignored) {
                }
                Object serialized = itemToSerialize.getClass().getMethod("serializeNBT").invoke(itemToSerialize);
                // Returns a copy of the serialized compound, and null for anything that is not a
                // compound, so such items are dropped from the rebuilt list.
                return serialized instanceof class_2487 nbt ? nbt.method_10553() : null;
            } catch (Exception exception) {
                LOGGER.debug("Failed to serialize Create belt transported item", exception);
                return null;
            }
        }

        /**
         * Players in the rollback who are not currently online are left out of the result.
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

        /**
         * Holds the state needed to run one rollback: who triggered it, which players it affects,
         * and per-player effect data.
         */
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
         * A world snapshot save for one player that is due to run at dueTick.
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
         * Mutable so stacks and expiry can be updated in place while the penalty is active.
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
         * Keeps the entity's velocity and gravity setting from before stabilization, so they can
         * be restored when remainingTicks runs out.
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
         * Holds the point a rolled-back player is kept at for remainingTicks.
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
         * Identifies saved data by dimension and id, without holding a world reference.
         */
        private static class PersistentStateReference {
                final class_5321<class_1937> dimension;
                final String id;

                private PersistentStateReference(class_5321<class_1937> dimension, String id) {
                        this.dimension = dimension;
                        this.id = id;
                }
        }

        /**
         * Resolved counterpart of PersistentStateReference that holds the live world and its state
         * manager.
         */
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
}
