package com.example.returnbydeath;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3176;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import standin.Start;

/** The host's part of a test, as the start does it: the mod loaded once, a server on a folder, players, ticks. */
final class Game implements AutoCloseable {
	static final class_310 CLIENT = class_310.method_1551();

	final MinecraftServer server;

	private Game(MinecraftServer server) {
		Start.load();
		this.server = server;
		server.start();
	}

	static Game integrated(Path dir) {
		return new Game(new class_1132(dir));
	}

	static Game dedicated(Path dir) {
		return new Game(new class_3176(dir));
	}

	/** The local client's player; on an integrated server the first to join is the host. */
	class_3222 joinLocal(String name) {
		return Start.joinLocal(server, name);
	}

	class_3222 join(String name) {
		return server.method_3760().connect(new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes(name.getBytes()), name));
	}

	void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tick();
			CLIENT.tick();
		}
	}

	int run(class_3222 player, String command) {
		return server.runCommand(player.method_5671(), command);
	}

	static String lastMessage(class_3222 player) {
		List<net.minecraft.class_2561> messages = player.receivedMessages;
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
	}

	@Override
	public void close() {
		CLIENT.disconnect();
		server.stop();
		// The mod copies snapshots on its own I/O threads; let them finish before the folder is removed.
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("return-by-death-io") && t.getState() == Thread.State.RUNNABLE); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
