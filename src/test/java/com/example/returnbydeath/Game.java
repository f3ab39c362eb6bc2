package com.example.returnbydeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_310;
import net.minecraft.class_3176;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;
import standin.Start;

/** The host's part of a test, as the start does it: the mod loaded once, a server on a folder, players, ticks; and the steps the tests share. */
final class Game implements AutoCloseable {
	/**
	 * One client for the whole test run: every Game shares it, so close disconnects it rather than
	 * dropping it.
	 */
	static final class_310 CLIENT = class_310.method_1551();

	final MinecraftServer server;

	private Game(MinecraftServer server) {
		// This comes before server.start, so the mod is in place when the server starts.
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

	/** The local client's player; on an integrated server the first to join is the host. Players that a test joins are on the operator list. */
	class_3222 joinLocal(String name) {
		return op(Start.joinLocal(server, name));
	}

	/** The local player "Host" joins, and the BASE snapshot that its join starts is awaited. */
	class_3222 joinHostAndAwaitBase() {
		class_3222 player = joinLocal("Host");
		awaitBaseSnapshot();
		return player;
	}

	class_3222 join(String name) {
		return op(joinWithoutOp(name));
	}

	class_3222 joinWithoutOp(String name) {
		// The UUID is built from the name's bytes, so a given name always gets the same UUID, in
		// every test.
		return server.method_3760().connect(new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes(name.getBytes()), name));
	}

	private class_3222 op(class_3222 player) {
		server.method_3760().addOperator(player.method_5667());
		return player;
	}

	/**
	 * Each pass ticks the server, then the client. Zero or negative ticks do nothing.
	 */
	void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tick();
			CLIENT.tick();
		}
	}

	int run(class_3222 player, String command) {
		return server.runCommand(player.method_5671(), command);
	}

	static void kill(class_3222 player) {
		player.method_5643(player.method_48923().outOfWorld(), Float.MAX_VALUE);
	}

	static class_1269 rightClick(class_3222 player, class_3222 target) {
		return player.method_7287(target, class_1268.field_5808);
	}

	/** /save_load, then waits (bounded) for its answer that the snapshot is saved. */
	void saveLatest(class_3222 player) {
		run(player, "/save_load");
		// Only the last message is checked, so a matching message that was already last would end
		// the wait at once. The game ticks while waiting.
		await(() -> "Snapshot saved".equals(lastMessage(player)), true);
	}

	static String lastMessage(class_3222 player) {
		List<net.minecraft.class_2561> messages = player.receivedMessages;
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
	}

	/** The BASE snapshot that the first join starts is copied off the server thread: waits (bounded) until it is written. */
	void awaitBaseSnapshot() {
		Path state = server.method_27050(class_5218.field_24188).resolve(".return_by_death").resolve("state.json");
		// This waits without ticking, so no game time passes after the snapshot. The flag is then
		// followed by a wait for the copy threads.
		await(() -> hasBaseSnapshot(state), false);
		awaitSnapshotIo();
	}

	/** Waits (bounded, about 10 s) until done holds, while the snapshot I/O threads work; with tick, the game ticks meanwhile. */
	void await(BooleanSupplier done, boolean tick) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 5000 passes with 2 ms sleeps is about 10 s. Time spent ticking and checking adds to
			// that.
			if (i == 5000) {
				throw new AssertionError("timed out");
			}
			if (tick) {
				tick(1);
			}
			sleep(2);
		}
	}

	private static boolean hasBaseSnapshot(Path state) {
		try {
			// A read that fails, as it may while the file is being written, counts as not yet.
			// (?s) lets the pattern span lines.
			return Files.exists(state) && Files.readString(state).matches("(?s).*\"hasBaseSnapshot\"\\s*:\\s*true.*");
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** Waits (bounded) until the mod's snapshot I/O threads are idle. */
	private static void awaitSnapshotIo() {
		// This waits at most 200 × 20 ms, about 4 s, then returns without failing. A thread that
		// is blocked or waiting counts as idle.
		for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("return-by-death-io") && t.getState() == Thread.State.RUNNABLE); i++) {
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is kept. Later sleeps then return at once, and the bounded loops
			// still end by their counts.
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
