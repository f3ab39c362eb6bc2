package com.example.returnbydeath;

import com.example.returnbydeath.mixin.CreeperEntityAccessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1548;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.slf4j.Logger;

public class WorldSnapshotManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each slot's directory name sits under the world's .return_by_death folder, and WorldContext
     * resolves it there.
     */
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

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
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
            // The BlockEntity key is written only when there is data, so fromNbt's presence check
            // turns an absent key back into null.
            if (this.blockEntityNbt != null) {
                nbt.method_10566("BlockEntity", this.blockEntityNbt.method_10553());
            }
            return nbt;
        }

        static BlockSnapshot fromNbt(class_2487 nbt) {
            // Only a compound-typed (type 10) BlockEntity entry is read back. A missing or
            // differently typed key gives null, the same as a position that had no block entity
            // data when it was captured.
            class_2487 blockEntityNbt = nbt.method_10573("BlockEntity", 10) ? nbt.method_10562("BlockEntity").method_10553() : null;
            return new BlockSnapshot(class_2512.method_10681(class_7923.field_41175.method_46771(), nbt.method_10562("State")), blockEntityNbt);
        }
    }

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
            // for them, just as it does when method_5662 declines to save. Callers must skip null
            // results rather than store them.
            if (WorldSnapshotManager.isValkyrienEntity(entity)) {
                return null;
            }
            class_2487 nbt = new class_2487();
            // A false return leaves the entity out of the snapshot entirely; no empty compound is
            // ever kept for it.
            if (!entity.method_5662(nbt)) {
                return null;
            }
            // The chunk position is taken from the entity's block position at capture time. Only
            // the chunk coordinates are kept, not the exact position.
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
            // The chunk position is stored as two separate ints and rebuilt from the same two keys
            // in fromNbt. Both key names must stay in step.
            compound.method_10569("ChunkX", this.chunkPos.field_9181);
            compound.method_10569("ChunkZ", this.chunkPos.field_9180);
            compound.method_10556("LivingEntity", this.livingEntity);
            compound.method_10566("Nbt", this.nbt.method_10553());
            // Optional runtime parts are written only when present. fromNbt treats a missing or
            // non-compound key as null, so entities that are not mobs or creepers round-trip
            // unchanged.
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

        /**
         * Each runtime part applies itself and ignores entities of the wrong type, so it is
         * harmless to call this on any restored entity.
         */
        void restoreRuntime(class_3218 world, class_1297 entity) {
            if (this.mobRuntimeSnapshot != null) {
                this.mobRuntimeSnapshot.restore(world, entity);
            }
            if (this.creeperRuntimeSnapshot != null) {
                this.creeperRuntimeSnapshot.restore(entity);
            }
        }

        boolean isCreateContraptionEntity() {
            return isCreateContraptionEntityId(this.nbt.method_10558("id"));
        }

        boolean isValkyrienEntity() {
            return isValkyrienEntityId(this.nbt.method_10558("id"));
        }
    }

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
            // A null target is stored by leaving the key out. fromNbt checks for the key before
            // reading it, so "no target" survives a save and load.
            if (this.targetUuid != null) {
                nbt.method_25927("TargetUuid", this.targetUuid);
            }
            return nbt;
        }

        static MobRuntimeSnapshot fromNbt(class_2487 nbt) {
            return new MobRuntimeSnapshot(nbt.method_25928("TargetUuid") ? nbt.method_25926("TargetUuid") : null);
        }

        void restore(class_3218 world, class_1297 entity) {
            if (!(entity instanceof class_1308 mobEntity)) {
                return;
            }

            // A null target actively clears the mob's target, so a mob that had none at capture
            // time ends with none, even if it picked one up since.
            if (this.targetUuid == null) {
                mobEntity.method_5980(null);
                return;
            }

            class_1297 targetEntity = world.method_14190(this.targetUuid);
            // Fall back to the server's player list when the target is not a living entity in this world
            if (!(targetEntity instanceof class_1309)) {
                targetEntity = world.method_8503().method_3760().method_14602(this.targetUuid);
            }
            // If neither the world nor the player list gives a living entity, the mob keeps
            // whatever target it already had.
            if (targetEntity instanceof class_1309 livingTarget) {
                mobEntity.method_5980(livingTarget);
            }
        }
    }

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
            // Ignition is only ever switched on, never off. A snapshot taken before ignition
            // leaves an already ignited creeper ignited. The check also avoids igniting it a
            // second time.
            if (this.ignited && !creeperEntity.method_7000()) {
                creeperEntity.method_7004();
            }
        }
    }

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
         * The order matters here. The paths must exist before loadState reads statePath, and
         * validateSnapshotState needs the loaded state.
         */
        private WorldContext(Path worldRoot) {
            this.worldRoot = normalizePath(worldRoot);
            this.modPath = this.worldRoot.resolve(".return_by_death");
            this.statePath = this.modPath.resolve("state.json");
            this.basePath = this.modPath.resolve(SnapshotSlot.BASE.getDirectory());
            this.latestPath = this.modPath.resolve(SnapshotSlot.LATEST.getDirectory());
            // These file names are fixed strings. They do not follow SnapshotSlot.getDirectory, so
            // renaming a slot directory leaves them unchanged.
            this.baseRuntimePath = this.modPath.resolve("snapshot_0_runtime.nbt");
            this.latestRuntimePath = this.modPath.resolve("snapshot_1_runtime.nbt");
            this.snapshotInProgress = new AtomicBoolean(false);
            this.state = loadState();
            validateSnapshotState();
        }

        /**
         * The latest slot wins whenever it is loaded in memory. Otherwise this falls back to base,
         * which may also be null.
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

        private void writeRuntimeSnapshot(SnapshotSlot slot, class_2487 nbt) throws IOException {
            Files.createDirectories(this.modPath);
            class_2507.method_30614(nbt, getRuntimePath(slot).toFile());
        }

        /**
         * The in-memory field is set only after a successful read. A missing or unreadable file
         * leaves it null, so a later loadRuntimeSnapshots call will try again.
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

        private void loadRuntimeSnapshots() {
            // Only slots that the state marks as present and that are not already in memory are
            // read from disk. Snapshots already held in memory are never overwritten here.
            if (this.state.hasBaseSnapshot && this.baseRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.BASE);
            }
            if (this.state.hasLatestSnapshot && this.latestRuntimeSnapshot == null) {
                loadRuntimeSnapshot(SnapshotSlot.LATEST);
            }
        }

        /**
         * The dirty flag is cleared only after the write succeeds. A failed write is logged, and
         * the flag stays set so the next flush retries it.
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

        /**
         * Only snapshots marked dirty are written. persistRuntimeSnapshots, by contrast, writes
         * every non-null slot.
         */
        private void flushDirtyRuntimeSnapshots() {
            if (this.baseRuntimeSnapshot != null && this.baseRuntimeSnapshot.dirty) {
                persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            }
            if (this.latestRuntimeSnapshot != null && this.latestRuntimeSnapshot.dirty) {
                persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
            }
        }

        private void persistRuntimeSnapshots() {
            persistRuntimeSnapshot(SnapshotSlot.BASE, this.baseRuntimeSnapshot);
            persistRuntimeSnapshot(SnapshotSlot.LATEST, this.latestRuntimeSnapshot);
        }

        /**
         * A missing file, unreadable JSON, or JSON that parses to null all give a fresh empty
         * state. Errors are logged and never thrown, so constructing a context does not fail on a
         * bad state file.
         */
        private SnapshotState loadState() {
            try {
                if (Files.exists(this.statePath)) {
                    SnapshotState loadedState = GSON.fromJson(Files.readString(this.statePath, StandardCharsets.UTF_8), SnapshotState.class);
                    if (loadedState != null) {
                        return loadedState;
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Failed to load rollback snapshot state {}", this.statePath, exception);
            }
            return new SnapshotState();
        }

        private void persistState() {
            try {
                Files.createDirectories(this.modPath);
                // The state file is rewritten in full on each call. A write failure is logged and
                // leaves the in-memory state as it is.
                try (Writer writer = Files.newBufferedWriter(this.statePath, StandardCharsets.UTF_8)) {
                    GSON.toJson(this.state, writer);
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to persist rollback snapshot state {}", this.statePath, exception);
            }
        }

        /**
         * A slot marked present whose directory is gone has its flag, timestamp and point cleared.
         * The state file is rewritten only when something actually changed.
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
         * The latest point is used only if it is both flagged and non-null. Otherwise the base
         * point is returned, and that may itself be null.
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
         * Unlike getActivePoint, this picks LATEST whenever its flag is set, even if latestPoint
         * is null. The slot and the point can therefore disagree.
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

    private static class SnapshotPoint {
        /**
         * This default dimension remains in place when the state JSON has no dimension field.
         */
        String dimension = "minecraft:overworld";
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * capturedAt is not set here and stays 0 unless the caller assigns it. copy() does carry
         * it over.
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
}
