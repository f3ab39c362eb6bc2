// Stand-in for Minecraft's LevelProperties (class_31): the level data of a save, kept in <world>/level.dat.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only time, weather, wandering trader, spawn, difficulty, game rules and scheduled events;
 * Minecraft's level data also keeps game mode, hardcore, world border and version, among others.
 */
public class class_31 implements class_5268 {
	private long time;
	private long timeOfDay = 0L;
	private boolean raining;
	private int rainTime;
	private boolean thundering;
	private int thunderTime;
	private int clearWeatherTime;
	private int wanderingTraderSpawnDelay;
	private int wanderingTraderSpawnChance;
	private UUID wanderingTraderId;
	private int spawnX = 0;
	private int spawnY = 64;
	private int spawnZ = 0;
	private float spawnAngle;
	private class_1267 difficulty = class_1267.field_5805;
	private final class_1928 gameRules = new class_1928();
	private class_236<MinecraftServer> scheduledEvents = new class_236<>(class_233.field_1306);

	public class_31() {
	}

	public static class_31 load(File levelDat) throws IOException {
		class_31 props = new class_31();
		if (levelDat.isFile()) {
			props.readNbt(class_2507.method_30613(levelDat).method_10562("Data"));
		}
		return props;
	}

	public void save(File levelDat) throws IOException {
		class_2487 root = new class_2487();
		root.method_10566("Data", this.writeNbt(new class_2487()));
		levelDat.getParentFile().mkdirs();
		// Written in place, unlike Minecraft, which writes a temporary file and keeps the previous
		// one as level.dat_old.
		class_2507.method_30614(root, levelDat);
	}

	public class_2487 writeNbt(class_2487 nbt) {
		class_2512.method_48310(nbt);
		nbt.method_10544("Time", this.time);
		nbt.method_10544("DayTime", this.timeOfDay);
		nbt.method_10556("raining", this.raining);
		nbt.method_10569("rainTime", this.rainTime);
		nbt.method_10556("thundering", this.thundering);
		nbt.method_10569("thunderTime", this.thunderTime);
		nbt.method_10569("clearWeatherTime", this.clearWeatherTime);
		nbt.method_10569("WanderingTraderSpawnDelay", this.wanderingTraderSpawnDelay);
		nbt.method_10569("WanderingTraderSpawnChance", this.wanderingTraderSpawnChance);
		if (this.wanderingTraderId != null) {
			nbt.method_25927("WanderingTraderId", this.wanderingTraderId);
		}
		nbt.method_10569("SpawnX", this.spawnX);
		nbt.method_10569("SpawnY", this.spawnY);
		nbt.method_10569("SpawnZ", this.spawnZ);
		nbt.method_10548("SpawnAngle", this.spawnAngle);
		nbt.method_10567("Difficulty", (byte) this.difficulty.method_5461());
		nbt.method_10566("GameRules", this.gameRules.method_20762());
		nbt.method_10566("ScheduledEvents", this.scheduledEvents.method_982());
		return nbt;
	}

	public void readNbt(class_2487 nbt) {
		this.time = nbt.method_10537("Time");
		this.timeOfDay = nbt.method_10537("DayTime");
		this.raining = nbt.method_10577("raining");
		this.rainTime = nbt.method_10550("rainTime");
		this.thundering = nbt.method_10577("thundering");
		this.thunderTime = nbt.method_10550("thunderTime");
		this.clearWeatherTime = nbt.method_10550("clearWeatherTime");
		this.wanderingTraderSpawnDelay = nbt.method_10550("WanderingTraderSpawnDelay");
		this.wanderingTraderSpawnChance = nbt.method_10550("WanderingTraderSpawnChance");
		this.wanderingTraderId = nbt.method_25928("WanderingTraderId") ? nbt.method_25926("WanderingTraderId") : null;
		this.spawnX = nbt.method_10550("SpawnX");
		this.spawnY = nbt.method_10550("SpawnY");
		this.spawnZ = nbt.method_10550("SpawnZ");
		this.spawnAngle = nbt.method_10583("SpawnAngle");
		this.difficulty = class_1267.byId(nbt.method_10571("Difficulty"));
		this.gameRules.readNbt(nbt.method_10562("GameRules"));
		this.scheduledEvents = new class_236<>(class_233.field_1306, nbt.method_10554("ScheduledEvents", 10));
	}

	public int method_215() {
		return this.spawnX;
	}

	public int method_144() {
		return this.spawnY;
	}

	public int method_166() {
		return this.spawnZ;
	}

	public float method_30656() {
		return this.spawnAngle;
	}

	public void setSpawnPos(class_2338 pos, float angle) {
		this.spawnX = pos.method_10263();
		this.spawnY = pos.method_10264();
		this.spawnZ = pos.method_10260();
		this.spawnAngle = angle;
	}

	public long method_188() {
		return this.time;
	}

	public long method_217() {
		return this.timeOfDay;
	}

	public void method_29034(long time) {
		this.time = time;
	}

	public void setTimeOfDay(long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public boolean method_203() {
		return this.thundering;
	}

	public void method_147(boolean thundering) {
		this.thundering = thundering;
	}

	public boolean method_156() {
		return this.raining;
	}

	public void method_157(boolean raining) {
		this.raining = raining;
	}

	public int method_145() {
		return this.thunderTime;
	}

	public void method_173(int thunderTime) {
		this.thunderTime = thunderTime;
	}

	public int method_190() {
		return this.rainTime;
	}

	public void method_164(int rainTime) {
		this.rainTime = rainTime;
	}

	public int method_155() {
		return this.clearWeatherTime;
	}

	public void method_167(int clearWeatherTime) {
		this.clearWeatherTime = clearWeatherTime;
	}

	public int method_18038() {
		return this.wanderingTraderSpawnDelay;
	}

	public void method_18041(int delay) {
		this.wanderingTraderSpawnDelay = delay;
	}

	public int method_18039() {
		return this.wanderingTraderSpawnChance;
	}

	public void method_18042(int chance) {
		this.wanderingTraderSpawnChance = chance;
	}

	public UUID method_35506() {
		return this.wanderingTraderId;
	}

	public void method_18040(UUID id) {
		this.wanderingTraderId = id;
	}

	public class_1928 method_146() {
		return this.gameRules;
	}

	public class_1267 method_207() {
		return this.difficulty;
	}

	public void setDifficulty(class_1267 difficulty) {
		this.difficulty = difficulty;
	}

	public class_236<MinecraftServer> method_143() {
		return this.scheduledEvents;
	}
}
