// Stand-in for Minecraft's ServerWorld (class_3218): a server dimension with chunks, entities, persistent states and a tick.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
	private final MinecraftServer server;
	private final class_5268 worldProperties;
	private final class_3215 chunkManager;
	private final class_5579<class_1297> field_26935;
	private final class_26 persistentStateManager;
	private final class_3767 raidManager;
	private final List<class_3222> players = new ArrayList<>();
	// every spawnParticles call, for hosts and tests to look at
	public final List<ParticleBurst> spawnedParticles = new ArrayList<>();
	// every spawnEntitiesInChunk pass per spawn group, for hosts and tests to look at
	public final Map<class_1311, Integer> spawnPasses = new EnumMap<>(class_1311.class);
	// chunks within this many chunks of a player are kept loaded and used for spawning
	public int viewDistance = 2;

	public record ParticleBurst(String type, double x, double y, double z, int count) {
	}

	public class_3218(MinecraftServer server, class_5268 properties, class_5321<class_1937> registryKey, class_2874 dimension, Path directory) {
		super(properties, registryKey, server.method_30611(), dimension, false);
		this.server = server;
		this.worldProperties = properties;
		this.chunkManager = new class_3215(this, directory.resolve("region.nbt").toFile());
		this.field_26935 = new class_5579<>(new class_5571.FileStorage(this, directory.resolve("entities").toFile()), class_1297::method_31481);
		this.persistentStateManager = new class_26(directory.resolve("data").toFile());
		this.raidManager = this.persistentStateManager.method_17924(nbt -> class_3767.method_77(this, nbt), () -> new class_3767(), class_3767.nameFor(registryKey));
	}

	@Override
	public MinecraftServer method_8503() {
		return this.server;
	}

	public class_3215 method_14178() {
		return this.chunkManager;
	}

	@Override
	public class_2802 method_8398() {
		return this.chunkManager;
	}

	@Override
	public class_3218 method_8410() {
		return this;
	}

	public class_26 method_17983() {
		return this.persistentStateManager;
	}

	public class_3767 method_19495() {
		return this.raidManager;
	}

	// called by the chunk manager for a newly loaded chunk: its stored entities are requested
	void onChunkLoaded(class_2818 chunk) {
		this.field_26935.loadChunk(chunk.method_12004());
	}

	// ---- entities ----

	@Override
	public boolean method_8649(class_1297 entity) {
		return this.addEntity(entity);
	}

	private boolean addEntity(class_1297 entity) {
		if (entity.method_31481()) {
			return false;
		}
		this.method_8500(entity.method_24515());
		return this.field_26935.addEntity(entity);
	}

	public boolean method_30736(class_1297 entity) {
		if (entity.method_24204().anyMatch(e -> this.field_26935.has(e.method_5667()))) {
			return false;
		}
		this.method_30771(entity);
		return true;
	}

	// adds a player that joined or came from another dimension
	public void addPlayer(class_3222 player) {
		if (!this.players.contains(player)) {
			this.players.add(player);
		}
		this.method_8500(player.method_24515());
		this.field_26935.addEntity(player);
	}

	// removes a player that left or went to another dimension
	public void removePlayer(class_3222 player) {
		this.players.remove(player);
		this.field_26935.removeEntity(player);
	}

	public class_1297 method_14190(UUID uuid) {
		return this.field_26935.get(uuid);
	}

	@Override
	public class_1297 method_8469(int id) {
		return this.field_26935.get(id);
	}

	// iterateEntities
	public Iterable<class_1297> method_27909() {
		return this.field_26935.getAll();
	}

	@Override
	public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (class_1297 entity : this.field_26935.getAll()) {
			T t = filter.method_31796(entity);
			if (t != null && entity.method_5829().method_994(box) && predicate.test(t)) {
				result.add(t);
			}
		}
		return result;
	}

	@Override
	public List<class_3222> method_18456() {
		return this.players;
	}

	// ---- particles, weather, time ----

	public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		this.recordParticles(String.valueOf(particle), x, y, z, count);
		// Counts players within 32 blocks (1024 is 32 squared) but sends nothing, unlike
		// Minecraft, which sends each such player a particle packet.
		int sent = 0;
		for (class_3222 player : this.players) {
			if (player.method_5649(x, y, z) < 1024.0) {
				sent++;
			}
		}
		return sent;
	}

	public void recordParticles(String type, double x, double y, double z, int count) {
		this.spawnedParticles.add(new ParticleBurst(type, x, y, z, count));
	}

	public void method_27910(int clearDuration, int rainDuration, boolean raining, boolean thundering) {
		this.worldProperties.method_167(clearDuration);
		this.worldProperties.method_164(rainDuration);
		this.worldProperties.method_173(rainDuration);
		this.worldProperties.method_157(raining);
		this.worldProperties.method_147(thundering);
	}

	public void method_29199(long timeOfDay) {
		this.worldProperties.setTimeOfDay(timeOfDay);
	}

	// createExplosion: collects, damages and changes the world at once
	public class_1927 createExplosion(class_1297 entity, double x, double y, double z, float power, boolean destroysBlocks) {
		class_1927 explosion = new class_1927(this, entity, x, y, z, power, destroysBlocks);
		explosion.method_8348();
		// Minecraft's server calls this with false and then sends an explosion packet to players
		// within 64 blocks; neither happens here.
		explosion.method_8350(true);
		return explosion;
	}

	// ---- tick ----

	public void tick() {
		boolean overworld = this.method_27983().equals(field_25179);
		if (overworld) {
			this.tickWeather();
			this.tickTime();
			this.tickSleep();
		}
		this.loadChunksAroundPlayers();
		if (this.method_8450().method_8355(class_1928.field_19390)) {
			this.tickSpawning();
		}
		this.raidManager.tick();
		for (class_1297 entity : this.field_26935.getAll()) {
			// Every entity ticks wherever it is; Minecraft ticks only entities in chunks close
			// enough to players.
			if (!entity.method_31481() && !entity.method_5765()) {
				this.method_18762(entity);
			}
		}
		this.field_26935.tick();
		this.players.removeIf(class_1297::method_31481);
	}

	// tickTime: world time always, time of day with doDaylightCycle, then the scheduled events
	private void tickTime() {
		long time = this.worldProperties.method_188() + 1L;
		this.worldProperties.method_29034(time);
		this.worldProperties.method_143().method_988(this.server, time);
		if (this.method_8450().method_8355(class_1928.field_19396)) {
			this.worldProperties.setTimeOfDay(this.worldProperties.method_217() + 1L);
		}
	}

	// the night skip: once every player who is not spectating can reset the time by sleeping (playersSleepingPercentage 100), morning comes
	private void tickSleep() {
		long awake = this.players.stream().filter(p -> !p.method_7325()).count();
		if (awake > 0 && this.players.stream().filter(class_1657::canResetTimeBySleeping).count() >= awake) {
			// Unlike Minecraft, the skip ignores doDaylightCycle and does not clear rain
			// afterwards.
			long time = this.worldProperties.method_217() + 24000L;
			this.worldProperties.setTimeOfDay(time - time % 24000L);
			this.players.stream().filter(class_1309::method_6113).forEach(p -> p.method_7358(false, false));
		}
	}

	// tickWeather: vanilla's timers for clear weather, rain and thunder
	private void tickWeather() {
		class_5268 p = this.worldProperties;
		int clear = p.method_155();
		int thunderTime = p.method_145();
		int rainTime = p.method_190();
		boolean thundering = p.method_203();
		boolean raining = p.method_156();
		// Runs even with doWeatherCycle off, which Minecraft checks before touching these timers.
		if (clear > 0) {
			clear--;
			thunderTime = thundering ? 0 : 1;
			rainTime = raining ? 0 : 1;
			thundering = false;
			raining = false;
		} else {
			if (thunderTime > 0) {
				if (--thunderTime == 0) {
					thundering = !thundering;
				}
			} else {
				thunderTime = thundering ? 3600 + this.field_9229.method_43048(12000) : 12000 + this.field_9229.method_43048(168000);
			}
			if (rainTime > 0) {
				if (--rainTime == 0) {
					raining = !raining;
				}
			} else {
				rainTime = raining ? 12000 + this.field_9229.method_43048(12000) : 12000 + this.field_9229.method_43048(168000);
			}
		}
		p.method_173(thunderTime);
		p.method_164(rainTime);
		p.method_167(clear);
		p.method_147(thundering);
		p.method_157(raining);
	}

	private void loadChunksAroundPlayers() {
		for (class_3222 player : new ArrayList<>(this.players)) {
			class_1923 center = new class_1923(player.method_24515());
			for (int dx = -this.viewDistance; dx <= this.viewDistance; dx++) {
				for (int dz = -this.viewDistance; dz <= this.viewDistance; dz++) {
					this.method_8497(center.field_9181 + dx, center.field_9180 + dz);
				}
			}
		}
	}

	// the loaded chunks within the view distance of a player
	public List<class_2818> getSpawningChunks() {
		List<class_2818> chunks = new ArrayList<>();
		for (class_2818 chunk : this.chunkManager.getLoadedChunks()) {
			class_1923 pos = chunk.method_12004();
			for (class_3222 player : this.players) {
				class_1923 p = new class_1923(player.method_24515());
				// A square of 8 chunks around the player's chunk, whatever viewDistance is;
				// Minecraft uses 128 blocks between player and chunk center.
				if (!player.method_7325() && Math.abs(p.field_9181 - pos.field_9181) <= 8 && Math.abs(p.field_9180 - pos.field_9180) <= 8) {
					chunks.add(chunk);
					break;
				}
			}
		}
		return chunks;
	}

	// tickChunks' spawning part: rare groups (animals) every 400 ticks, monsters unless peaceful
	private void tickSpawning() {
		List<class_2818> chunks = this.getSpawningChunks();
		if (chunks.isEmpty()) {
			return;
		}
		class_1948.class_5262 info = class_1948.method_27815(chunks.size(), this.field_26935.getAll());
		boolean rareSpawn = this.method_8510() % 400L == 0L;
		boolean spawnMonsters = this.method_8407() != class_1267.field_5801;
		// Chunks go in load order; Minecraft shuffles them first.
		for (class_2818 chunk : chunks) {
			class_1948.method_27821(this, chunk, info, true, spawnMonsters, rareSpawn);
		}
	}

	public void method_18762(class_1297 entity) {
		// Minecraft also resets the last position, raises the age and ticks each passenger here;
		// as tick skips riding entities, passengers never tick in this stub.
		entity.method_5773();
	}

	// save(flush): chunks to region.nbt, entities to entities/, persistent states to data/
	public void method_14176(boolean flush) {
		this.chunkManager.method_17981(flush);
		this.field_26935.method_31829();
		this.persistentStateManager.method_125();
	}

	@Override
	public void close() {
		this.field_26935.close();
	}

	@Override
	public String toString() {
		return "ServerWorld[" + this.method_27983().method_29177() + "]";
	}
}
