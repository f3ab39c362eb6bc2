package com.example.returnbydeath;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public class WorldSnapshotManager {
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

    private static class SnapshotPoint {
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

    private static class RuntimeSnapshot {
        final SnapshotSlot slot;
        final long capturedAt;
        final class_5321<class_1937> dimension;
        final SnapshotPoint point;
        final class_2487 playerNbt;
        final Map<UUID, PlayerSnapshot> players;
        final Map<class_5321<class_1937>, DimensionSnapshot> dimensions;
        boolean restoring;
        boolean dirty;

        private RuntimeSnapshot(SnapshotSlot slot, class_3222 player) {
            this.slot = slot;
            this.capturedAt = System.currentTimeMillis();
            this.dimension = player.method_51469().method_27983();
            this.point = SnapshotPoint.of(player);
            // Copies the freshly written tag, so later changes to the player's live data cannot
            // reach the saved baseline.
            this.playerNbt = player.method_5647(new class_2487()).method_10553();
            this.players = new LinkedHashMap<>();
            // Adds the capturing player first, since the LinkedHashMap keeps insertion order and
            // serialises players in that order.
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

        static RuntimeSnapshot capture(class_3222 player, SnapshotSlot slot, RuntimeSnapshot inheritedSnapshot) {
            RuntimeSnapshot snapshot = new RuntimeSnapshot(slot, player);
            // Inherited player entries come first and are then overwritten by every online player
            // in the loop below. Players who are offline keep their older inherited state, while
            // online players get fresh data.
            if (inheritedSnapshot != null) {
                snapshot.inheritPlayerSnapshots(inheritedSnapshot);
            }

            MinecraftServer server = player.method_5682();
            if (server != null) {
                for (class_3222 serverPlayer : server.method_3760().method_14571()) {
                    snapshot.putPlayerSnapshot(serverPlayer);
                }

                for (class_3218 serverWorld : server.method_3738()) {
                    DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(serverWorld);
                    dimensionSnapshot.captureWorldState(serverWorld);
                }
            }

            // Runs after every dimension exists and has its world state, so block entities and
            // entities near each online player go into a dimension snapshot that is already set
            // up.
            if (server != null) {
                for (class_3222 serverPlayer : server.method_3760().method_14571()) {
                    class_3218 world = serverPlayer.method_51469();
                    DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
                    // Block entities are taken within 8 chunks of the player's chunk, and entities
                    // within 128 blocks of the player.
                    dimensionSnapshot.captureBlockEntities(world, new class_1923(serverPlayer.method_24515()), 8);
                    dimensionSnapshot.captureEntities(world, serverPlayer, 128.0);
                }
            } else {
                class_3218 world = player.method_51469();
                DimensionSnapshot dimensionSnapshot = snapshot.getOrCreateDimension(world);
                dimensionSnapshot.captureBlockEntities(world, new class_1923(player.method_24515()), 8);
                dimensionSnapshot.captureEntities(world, player, 128.0);
            }

            return snapshot;
        }

        private DimensionSnapshot getOrCreateDimension(class_3218 world) {
            // The world's registry key is the map key, so each dimension is created at most once
            // however many players or record calls reach it.
            return dimensions.computeIfAbsent(world.method_27983(), DimensionSnapshot::new);
        }

        private void inheritPlayerSnapshots(RuntimeSnapshot inheritedSnapshot) {
            for (PlayerSnapshot playerSnapshot : inheritedSnapshot.players.values()) {
                // Each entry is copied, so changes here never alter the older snapshot it came
                // from.
                players.put(playerSnapshot.uuid, playerSnapshot.copy());
            }
        }

        private void putPlayerSnapshot(class_3222 player) {
            players.put(player.method_5667(), PlayerSnapshot.capture(player));
        }

        void recordPlayer(class_3222 player) {
            putPlayerSnapshot(player);
            dirty = true;
        }

        /**
         * Returns true only when the player was newly added. An existing entry is kept untouched,
         * so the state a player had when first seen is preserved.
         */
        boolean recordPlayerIfAbsent(class_3222 player) {
            if (players.containsKey(player.method_5667())) {
                return false;
            }
            putPlayerSnapshot(player);
            dirty = true;
            return true;
        }

        PlayerSnapshot getPlayerSnapshot(class_3222 player) {
            PlayerSnapshot uuidPlayerSnapshot = players.get(player.method_5667());
            if (uuidPlayerSnapshot != null) {
                return uuidPlayerSnapshot;
            }
            // Snapshots without a player list fall back to the main player's data
            if (players.isEmpty()) {
                return new PlayerSnapshot(player.method_5667(), dimension, point, playerNbt.method_10553());
            }
            return null;
        }

        void recordBlockBeforeChange(class_3218 world, class_2338 pos) {
            // The snapshot is marked dirty only when the dimension actually recorded something
            // new. A repeat record of the same position leaves the dirty flag as it was.
            if (getOrCreateDimension(world).recordBlockBeforeChange(world, pos)) {
                dirty = true;
            }
        }

        void recordBlocksBeforeChange(class_3218 world, Iterable<class_2338> positions) {
            DimensionSnapshot dimensionSnapshot = getOrCreateDimension(world);
            boolean changed = false;
            for (class_2338 pos : positions) {
                // A non-short-circuit OR is used so every position is recorded even after the
                // first one reports a change.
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
         * Keeps the dimensions and their captured world state but empties every per-change log.
         * Dirty is set even if the logs were already empty, so the cleared state still gets saved.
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

        class_2487 toNbt() {
            class_2487 nbt = new class_2487();
            // Version 2 is written. fromNbt below reads the same keys and never checks this value.
            nbt.method_10569("Version", 2);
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

        static RuntimeSnapshot fromNbt(class_2487 nbt, SnapshotSlot fallbackSlot) {
            SnapshotSlot slot = fallbackSlot;
            try {
                // Tag type 8 is a string tag. A missing Slot, or a name that matches no enum
                // constant, falls back to the slot supplied by the caller.
                if (nbt.method_10573("Slot", 8)) {
                    slot = SnapshotSlot.valueOf(nbt.method_10558("Slot"));
                }
            } catch (IllegalArgumentException ignored) {
                slot = fallbackSlot;
            }

            Map<class_5321<class_1937>, DimensionSnapshot> dimensions = new HashMap<>();
            class_2499 dimensionsNbt = nbt.method_10554("Dimensions", 10);
            for (int i = 0; i < dimensionsNbt.size(); i++) {
                DimensionSnapshot dimensionSnapshot = DimensionSnapshot.fromNbt(dimensionsNbt.method_10602(i));
                // A later entry with the same dimension key replaces an earlier one.
                dimensions.put(dimensionSnapshot.dimension, dimensionSnapshot);
            }

            Map<UUID, PlayerSnapshot> players = new LinkedHashMap<>();
            class_2499 playersNbt = nbt.method_10554("Players", 10);
            for (int i = 0; i < playersNbt.size(); i++) {
                PlayerSnapshot playerSnapshot = PlayerSnapshot.fromNbt(playersNbt.method_10602(i));
                players.put(playerSnapshot.uuid, playerSnapshot);
            }

            // Missing keys read as the NBT library's defaults, such as 0 for CapturedAt and an
            // empty compound for Point or Player, so a partial tag still loads. The loaded
            // snapshot starts with dirty set to false.
            return new RuntimeSnapshot(slot, nbt.method_10537("CapturedAt"),
                    worldKey(nbt.method_10558("Dimension")),
                    readSnapshotPoint(nbt.method_10562("Point")),
                    nbt.method_10562("Player").method_10553(),
                    players,
                    dimensions);
        }
    }

}
