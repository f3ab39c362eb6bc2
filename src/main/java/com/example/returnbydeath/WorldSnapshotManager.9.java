package com.example.returnbydeath;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2586;
import net.minecraft.class_26;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5575;

public class WorldSnapshotManager {

    // Per-dimension snapshot record: tracks changed and captured blocks, block entities, entities,
    // persistent states and Valkyrien ship data, and converts them to and from NBT.
    private static class DimensionSnapshot {
        final class_5321<class_1937> dimension;
        final Map<class_2338, BlockSnapshot> changedBlocks = new LinkedHashMap<>();
        final Map<class_2338, BlockEntitySnapshot> blockEntities = new LinkedHashMap<>();
        final Map<class_2338, BlockEntitySnapshot> changedBlockEntities = new LinkedHashMap<>();
        final List<EntitySnapshot> entities = new ArrayList<>();
        final Set<UUID> entityUuids = new HashSet<>();
        final Map<UUID, EntitySnapshot> changedEntities = new LinkedHashMap<>();
        final Map<UUID, EntitySnapshot> spawnedEntities = new LinkedHashMap<>();
        final Set<String> persistentStateIds = new HashSet<>();
        final Map<String, PersistentStateSnapshot> persistentStates = new LinkedHashMap<>();
        final Map<String, PersistentStateSnapshot> changedPersistentStates = new LinkedHashMap<>();
        final Map<Long, ValkyrienShipSnapshot> valkyrienShips = new LinkedHashMap<>();
        WorldStateSnapshot worldState;
        class_238 entityBox;
        boolean persistentStateBaselineCaptured;

        private DimensionSnapshot(class_5321<class_1937> dimension) {
            this.dimension = dimension;
        }

        /**
         * Captures the block only on its first change since the snapshot, so a restore always
         * returns the pre-change state. Returns true only when a new entry was added; later
         * changes to the same position keep the original capture.
         */
        boolean recordBlockBeforeChange(class_3218 world, class_2338 pos) {
            // Keys must be immutable: a mutable position used as a map key could be changed by the
            // caller after insertion and break containsKey lookups.
            class_2338 immutablePos = pos.method_10062();
            if (this.changedBlocks.containsKey(immutablePos)) {
                return false;
            }

            this.changedBlocks.put(immutablePos, BlockSnapshot.capture(world, immutablePos));
            return true;
        }

        boolean recordBlockEntityBeforeNbtChange(class_2586 blockEntity) {
            class_2338 pos = blockEntity.method_11016().method_10062();
            if (this.changedBlockEntities.containsKey(pos)) {
                return false;
            }

            this.changedBlockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
            return true;
        }

        /**
         * Precedence matters: an entity captured in the baseline area is already covered by the
         * baseline entities list, and a spawned entity is only re-tracked, so only entities in
         * neither set get a changed-entity snapshot.
         */
        boolean recordEntityBeforeNbtChange(class_1297 entity) {
            UUID uuid = entity.method_5667();
            if (this.entityUuids.contains(uuid)) {
                return false;
            }

            // Spawned entities are tracked by their latest chunk rather than an original state, so
            // a later change refreshes the spawned record instead of adding a changed one.
            if (this.spawnedEntities.containsKey(uuid)) {
                return this.refreshSpawnedEntitySnapshot(entity);
            }

            if (this.changedEntities.containsKey(uuid)) {
                return false;
            }

            EntitySnapshot snapshot = EntitySnapshot.capture(entity);
            // A null capture means the entity could not be snapshotted; nothing is recorded and
            // false is returned, so a later change can try again.
            if (snapshot == null) {
                return false;
            }
            this.changedEntities.put(uuid, snapshot);
            return true;
        }

        /**
         * Returns true only when a new capture replaced the stored one. If the capture fails, the
         * older snapshot stays.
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
         * Entities already in the baseline or already recorded as spawned are ignored. A UUID
         * therefore appears in at most one of the baseline and spawned collections through this
         * path.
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

        void captureWorldState(class_3218 world) {
            this.worldState = WorldStateSnapshot.capture(world);
            this.capturePersistentStates(world);
            captureValkyrienShips(world, this);
        }

        /**
         * Marks the baseline as captured before reading ids. Together with the id set, this lets
         * recordPersistentStateBeforeChange treat an id outside the set as a state that did not
         * exist at snapshot time.
         */
        void capturePersistentStates(class_3218 world) {
            class_26 manager = world.method_17983();
            this.persistentStateBaselineCaptured = true;
            this.persistentStateIds.addAll(readPersistentStateFileIds(manager));
            for (Map.Entry<String, class_18> entry : getLoadedPersistentStates(manager).entrySet()) {
                String id = entry.getKey();
                class_18 state = entry.getValue();
                // Null or empty ids are skipped, so they never enter the id set or the snapshot
                // map.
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
         * Fallback order for finding the pre-change state: the in-memory baseline copy first, then
         * "absent" for an id that was unknown at baseline time, then the saved file, then the live
         * state object. The live state is used last because it may already hold the changed data.
         */
        boolean recordPersistentStateBeforeChange(class_26 manager, String id, class_18 state) {
            if (this.changedPersistentStates.containsKey(id) || !shouldCapturePersistentState(id, state)) {
                return false;
            }

            PersistentStateSnapshot original = this.persistentStates.get(id);
            if (original != null) {
                // The baseline is copied so that the changed record and the baseline entry do not
                // share mutable data.
                this.changedPersistentStates.put(id, original.copy());
                return true;
            }

            // With the baseline taken, an id that was neither loaded nor on file did not exist, so
            // restoring should remove it rather than write old data.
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
         * Scans a square of (2*radius+1)^2 chunks around center. For example, radius 2 covers 25
         * chunks. Shipyard chunks and chunks that are not loaded are skipped, so unloaded terrain
         * is never loaded just to be snapshotted.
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
                        // Individual block positions are checked as well as whole chunks, to
                        // exclude shipyard blocks that fall inside a regular chunk.
                        if (isValkyrienShipyardBlock(world, pos)) {
                            continue;
                        }
                        this.blockEntities.put(pos, BlockEntitySnapshot.capture(blockEntity));
                    }
                }
            }
        }

        /**
         * The box is centered on the player and grows by radius on every axis. Players are
         * excluded, and only entities passing method_31746 are kept. UUIDs already captured are
         * skipped, so repeated calls never duplicate baseline entries.
         */
        void captureEntities(class_3218 world, class_3222 player, double radius) {
            this.entityBox = class_238.method_29968(player.method_19538()).method_1014(radius);
            List<class_1297> capturedEntities = world.method_18023(class_5575.method_31795(class_1297.class),
                    this.entityBox, entity -> !(entity instanceof class_3222) && entity.method_31746());
            for (class_1297 entity : capturedEntities) {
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

        boolean hasBlockRestoreTargets() {
            return !this.changedBlocks.isEmpty() || !this.changedBlockEntities.isEmpty();
        }

        /**
         * Builds one box per affected chunk, widened by 128 blocks on each horizontal side and
         * spanning the full world height. For example, chunk (0,0) gives x and z from -128 to 144.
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
                // Adding 1 to the max block coordinate makes the box include the full last block
                // column of the chunk.
                result.add(new class_238(chunkPos.method_8326() - 128, world.method_31607(), chunkPos.method_8328() - 128,
                        chunkPos.method_8327() + 1 + 128, world.method_31600(), chunkPos.method_8329() + 1 + 128));
            }
            return result;
        }

        /**
         * Each collection is written under its own key, even when empty, and fromNbt reads the
         * same keys back. Renaming a key breaks older saved snapshots.
         */
        class_2487 toNbt() {
            class_2487 tag = new class_2487();
            tag.method_10582("Dimension", dimensionId(this.dimension));
            if (this.worldState != null) {
                tag.method_10566("WorldState", this.worldState.toNbt());
            }
            if (this.entityBox != null) {
                tag.method_10566("EntityBox", writeBox(this.entityBox));
            }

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

        static DimensionSnapshot fromNbt(class_2487 tag) {
            DimensionSnapshot dimensionSnapshot = new DimensionSnapshot(worldKey(tag.method_10558("Dimension")));
            // Type 10 is a compound tag. Optional parts are read only when they are present with
            // that type, so snapshots without them load with null fields.
            if (tag.method_10573("WorldState", 10)) {
                dimensionSnapshot.worldState = WorldStateSnapshot.fromNbt(tag.method_10562("WorldState"));
            }
            if (tag.method_10573("EntityBox", 10)) {
                dimensionSnapshot.entityBox = readBox(tag.method_10562("EntityBox"));
            }

            // Lists are read with their element type, so a missing key gives an empty list and
            // loading continues without error.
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
                // Rebuilds the UUID index alongside the list, so the record methods keep skipping
                // baseline entities after a reload.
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

            // Type 8 is a string tag, matching the string entries written by toNbt.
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
}
