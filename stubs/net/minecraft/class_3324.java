// Stand-in for Minecraft's PlayerManager (class_3324): online players, their joining and leaving and their data files.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

/**
 * Online players are kept in a list and a UUID map. Operators are a plain set of UUIDs with no
 * permission levels, unlike vanilla's operator list, which stores a level with each entry.
 */
public class class_3324 {
	private final MinecraftServer server;
	private final Path playerDataDir;
	private final List<class_3222> players = new ArrayList<>();
	private final Map<UUID, class_3222> playerMap = new HashMap<>();
	private final Set<UUID> operators = new HashSet<>();

	public class_3324(MinecraftServer server, Path playerDataDir) {
		this.server = server;
		this.playerDataDir = playerDataDir;
	}

	// a player joins: its saved data is loaded (or it is put at the world spawn), then JOIN is fired
	public class_3222 connect(GameProfile profile) {
		class_3222 old = this.playerMap.get(profile.getId());
		if (old != null) {
			this.disconnect(old);
		}
		if (this.server.getHostProfile() == null && !this.server.method_3816()) {
			this.server.setHostProfile(profile);
		}
		class_2487 nbt = this.loadPlayerData(profile.getId());
		class_3218 world = this.server.method_30002();
		if (nbt != null && nbt.method_10573("Dimension", 8)) {
			class_3218 saved = this.server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(nbt.method_10558("Dimension"))));
			if (saved != null) {
				world = saved;
			}
		}
		class_3222 player = new class_3222(this.server, world, profile);
		if (nbt != null) {
			player.method_5651(nbt);
			player.method_32748(nbt);
		}
		class_3244 handler = player.field_13987;
		this.players.add(player);
		this.playerMap.put(player.method_5667(), player);
		world.addPlayer(player);
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), this.server);
		return player;
	}

	// a player leaves: its data is saved and it is taken out of its world
	public void disconnect(class_3222 player) {
		this.method_14577(player);
		if (player.method_37908() instanceof class_3218 world) {
			world.removePlayer(player);
		}
		this.players.remove(player);
		this.playerMap.remove(player.method_5667(), player);
	}

	public void disconnectAllPlayers() {
		for (class_3222 player : new ArrayList<>(this.players)) {
			this.disconnect(player);
		}
	}

	public File getPlayerDataFile(UUID uuid) {
		return this.playerDataDir.resolve(uuid + ".dat").toFile();
	}

	public class_2487 loadPlayerData(UUID uuid) {
		File file = this.getPlayerDataFile(uuid);
		if (!file.isFile()) {
			return null;
		}
		try {
			return class_2507.method_30613(file);
		} catch (IOException e) {
			// A player file that can't be read throws here and stops the join, whereas vanilla
			// logs a warning and goes on without the saved data.
			throw new RuntimeException("Failed to load player data for " + uuid, e);
		}
	}

	// savePlayerData: written to a temporary file and moved over the old one
	protected void method_14577(class_3222 player) {
		try {
			Files.createDirectories(this.playerDataDir);
			class_2487 nbt = player.method_5647(new class_2487());
			File tmp = File.createTempFile(player.method_5667() + "-", ".dat", this.playerDataDir.toFile());
			class_2507.method_30614(nbt, tmp);
			Files.move(tmp.toPath(), this.getPlayerDataFile(player.method_5667()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// A failed save throws here, whereas vanilla only logs a warning.
			throw new RuntimeException("Failed to save player data for " + player.method_5667(), e);
		}
	}

	// saveAllPlayerData
	public void method_14617() {
		for (class_3222 player : this.players) {
			this.method_14577(player);
		}
	}

	public List<class_3222> method_14571() {
		return this.players;
	}

	public class_3222 method_14602(UUID uuid) {
		return this.playerMap.get(uuid);
	}

	public void method_14581(class_2596<?> packet) {
		for (class_3222 player : this.players) {
			player.field_13987.method_14364(packet);
		}
	}

	// sendPlayerStatus: resends inventory and health
	public void method_14594(class_3222 player) {
		player.field_7498.method_34252();
		player.method_14217();
	}

	public void addOperator(UUID uuid) {
		this.operators.add(uuid);
	}

	public boolean isOperator(UUID uuid) {
		return this.operators.contains(uuid);
	}
}
