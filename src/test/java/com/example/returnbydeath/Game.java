package com.example.returnbydeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_3176;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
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

	/** The BASE snapshot that the first join starts is copied off the server thread: waits (bounded) until it is written. */
	void awaitBaseSnapshot() {
		Path state = server.method_27050(class_5218.field_24188).resolve(".return_by_death").resolve("state.json");
		for (int i = 0; i < 500 && !hasBaseSnapshot(state); i++) {
			sleep();
		}
		if (!hasBaseSnapshot(state)) {
			throw new AssertionError("the BASE snapshot was not written");
		}
		awaitSnapshotIo();
	}

	private static boolean hasBaseSnapshot(Path state) {
		try {
			return Files.exists(state) && Files.readString(state).matches("(?s).*\"hasBaseSnapshot\"\\s*:\\s*true.*");
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** Waits (bounded) until the mod's snapshot I/O threads are idle. */
	private static void awaitSnapshotIo() {
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("return-by-death-io") && t.getState() == Thread.State.RUNNABLE); i++) {
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		CLIENT.disconnect();
		server.stop();
		// The folder is removed after the test: the snapshot copy must not be writing there then.
		awaitSnapshotIo();
	}
}
