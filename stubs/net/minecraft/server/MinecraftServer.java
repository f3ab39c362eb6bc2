// Stand-in for Minecraft's MinecraftServer: three worlds over a save folder, players, commands and a tick the host drives.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2370;
import net.minecraft.class_243;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_31;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7157;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8111;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements Executor, AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
	private static final Pattern DAMAGE_TYPE_FILE = Pattern.compile("data/([a-z0-9_.-]+)/damage_type/([a-z0-9_./-]+)\\.json");

	private final Path worldDir;
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 playerManager;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private class_5455 registryManager;
	private class_2170 commandManager;
	private class_31 properties;
	private GameProfile hostProfile;
	private int ticks;
	private boolean running;
	private boolean stopped;
	// feedback sent to the console command source, in order
	public final List<class_2561> consoleMessages = new ArrayList<>();

	protected MinecraftServer(Path worldDir) {
		this.worldDir = worldDir.toAbsolutePath();
		this.playerManager = new class_3324(this, this.worldDir.resolve("playerdata"));
	}

	protected abstract class_2170.class_5364 getRegistrationEnvironment();

	public void start() {
		try {
			Files.createDirectories(this.worldDir);
			Files.writeString(this.worldDir.resolve("session.lock"), "\u2603");
			this.properties = class_31.load(this.worldDir.resolve("level.dat").toFile());
		} catch (IOException e) {
			throw new RuntimeException("Cannot open world " + this.worldDir, e);
		}
		this.registryManager = createRegistryManager();
		class_2170.class_5364 environment = this.getRegistrationEnvironment();
		this.commandManager = new class_2170(environment);
		CommandRegistrationCallback.EVENT.invoker().register(this.commandManager.method_9235(), new class_7157(), environment);
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
		this.createWorld(class_1937.field_25179, class_2874.OVERWORLD, this.worldDir);
		this.createWorld(class_1937.field_25180, class_2874.THE_NETHER, this.worldDir.resolve("DIM-1"));
		this.createWorld(class_1937.field_25181, class_2874.THE_END, this.worldDir.resolve("DIM1"));
		class_3218 overworld = this.method_30002();
		class_2338 spawn = new class_2338(this.properties.method_215(), 0, this.properties.method_166());
		this.properties.setSpawnPos(new class_2338(spawn.method_10263(), overworld.method_8624(net.minecraft.class_2902.class_2903.field_13203, spawn.method_10263(), spawn.method_10260()), spawn.method_10260()), this.properties.method_30656());
		this.running = true;
	}

	private void createWorld(class_5321<class_1937> key, class_2874 dimension, Path directory) {
		this.worlds.put(key, new class_3218(this, this.properties, key, dimension, directory));
	}

	public void tick() {
		this.runTasks();
		this.ticks++;
		for (class_3218 world : this.method_3738()) {
			world.tick();
		}
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
		if (this.ticks % 6000 == 0) {
			this.method_39218(true, false, false);
		}
	}

	// runs the tasks handed to execute, in order (also those queued while running)
	public void runTasks() {
		Runnable task;
		while ((task = this.tasks.poll()) != null) {
			task.run();
		}
	}

	/**
	 * Always queues the task until the next runTasks; vanilla runs it at once when called on the
	 * server thread outside a running task.
	 */
	@Override
	public void execute(Runnable task) {
		this.tasks.add(task);
	}

	public void stop() {
		if (this.stopped || !this.running) {
			return;
		}
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
		this.runTasks();
		this.playerManager.disconnectAllPlayers();
		this.method_39218(false, true, false);
		for (class_3218 world : this.method_3738()) {
			world.close();
		}
		this.running = false;
		this.stopped = true;
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
	}

	@Override
	public void close() {
		this.stop();
	}

	// saveAll: players, then every world (chunks, entities, persistent states), then level.dat
	public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) {
		this.playerManager.method_14617();
		for (class_3218 world : this.method_3738()) {
			world.method_14176(flush);
		}
		try {
			this.properties.save(this.worldDir.resolve("level.dat").toFile());
		} catch (IOException e) {
			LOGGER.error("Failed to save level.dat", e);
			return false;
		}
		if (!suppressLogs) {
			LOGGER.info("Saved the game");
		}
		return true;
	}

	/**
	 * Returns a copy, so a world added afterwards is not seen through it; vanilla returns a live
	 * view of its world map.
	 */
	public Iterable<class_3218> method_3738() {
		return new ArrayList<>(this.worlds.values());
	}

	public class_3218 method_3847(class_5321<class_1937> key) {
		return this.worlds.get(key);
	}

	// getOverworld
	public class_3218 method_30002() {
		return this.worlds.get(class_1937.field_25179);
	}

	public class_3324 method_3760() {
		return this.playerManager;
	}

	public int method_3780() {
		return this.ticks;
	}

	public abstract boolean method_3816();

	public boolean method_19466(GameProfile profile) {
		return false;
	}

	public GameProfile getHostProfile() {
		return this.hostProfile;
	}

	public void setHostProfile(GameProfile profile) {
		this.hostProfile = profile;
	}

	// getPermissionLevel: 4 for operators and the host of an integrated world, else 0
	public int getPermissionLevel(GameProfile profile) {
		return this.playerManager.isOperator(profile.getId()) || this.method_19466(profile) ? 4 : 0;
	}

	public Path method_27050(class_5218 path) {
		return this.worldDir.resolve(path.method_27423());
	}

	public class_31 getSaveProperties() {
		return this.properties;
	}

	// getRegistryManager
	public class_5455 method_30611() {
		return this.registryManager;
	}

	public CommandDispatcher<class_2168> getCommandDispatcher() {
		return this.commandManager.method_9235();
	}

	public int runCommand(class_2168 source, String commandLine) {
		return this.commandManager.method_44252(source, commandLine);
	}

	// getCommandSource: the console, level 4; its feedback goes to consoleMessages and the log
	public class_2168 method_3739() {
		class_3218 overworld = this.method_30002();
		return new class_2168(this, null, overworld, overworld == null ? new class_243(0, 0, 0) : class_243.method_24954(overworld.method_43126()), 4, "Server", text -> {
			this.consoleMessages.add(text);
			LOGGER.info(text.getString());
		});
	}

	// the dynamic registries: the static ones plus damage types (vanilla's in code, the rest from data/*/damage_type/*.json)
	private static class_5455 createRegistryManager() {
		class_2370<class_8110> damageTypes = new class_2370<>(class_7924.field_42534);
		BiConsumer<class_5321<class_8110>, class_8110> register = (key, value) -> {
			if (!damageTypes.method_10250(key.method_29177())) {
				damageTypes.add(key, value);
			}
		};
		class_8111.bootstrap(register);
		class_2477.forEachJson("data", DAMAGE_TYPE_FILE, (m, json) -> register.accept(
				class_5321.method_29179(class_7924.field_42534, new class_2960(m.group(1), m.group(2))), new class_8110(json.get("message_id").getAsString())));
		class_5455.Simple manager = new class_5455.Simple();
		manager.put(damageTypes);
		return manager;
	}
}
