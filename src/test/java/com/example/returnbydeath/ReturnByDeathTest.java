/*
 * Integration tests for the rollback system. Each test opens a Game, integrated or dedicated,
 * rooted in a temporary directory and joins players. It usually waits for the BASE snapshot
 * written under .return_by_death, then changes the world and triggers a return through a death,
 * /load_save or a restart. It then checks what came back. After Game.kill or /kill most tests call
 * game.tick(1) before asserting, because the rollback is applied at the end of that tick. The far,
 * spawn and dieAfter helpers and the Counter state are shared by the tests that check blocks,
 * block entities, entities, stored data, raids and mounts.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1548;
import net.minecraft.class_1690;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2595;
import net.minecraft.class_26;
import net.minecraft.class_2614;
import net.minecraft.class_2619;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ReturnByDeathTest {
	/**
	 * JUnit gives every test a fresh directory, so snapshots and state.json from one test never
	 * leak into another.
	 */
	@TempDir
	Path dir;

	/**
	 * Resolves a path inside the mod's .return_by_death folder under the world directory; this is
	 * where the tests find snapshot_N folders, snapshot_N_runtime.nbt files and state.json.
	 */
	private Path mod(String name) {
		return dir.resolve(".return_by_death").resolve(name);
	}

	/**
	 * Only x and z are compared, within 1.0E-6; the y coordinate is left out of every position
	 * check that uses this helper.
	 */
	private static void assertAt(double x, double z, class_1297 entity) {
		assertEquals(x, entity.method_23317(), 1.0E-6);
		assertEquals(z, entity.method_23321(), 1.0E-6);
	}

	private static class_2680 state(class_3218 world, class_2338 pos) {
		return world.method_8320(pos);
	}

	/**
	 * Sets the block at bed, then has the player interact with it through field_13974 using an
	 * empty stack and a hit result aimed at bed; the bed tests use this to start the sleep that
	 * leads to a snapshot.
	 */
	private static void useBed(class_3222 player, class_2338 bed) {
		player.method_51469().method_8652(bed, class_2246.field_10069.method_9564(), 3);
		player.field_13974.method_14262(player, player.method_51469(), class_1799.field_8037, class_1268.field_5808,
				new class_3965(player.method_19538(), bed, false));
	}

	@Test
	void firstJoinTakesBaseSnapshot() throws Exception {
		try (Game game = Game.integrated(dir)) {
			game.joinHostAndAwaitBase();
			// The BASE snapshot is a copy of the world folder plus a separate runtime NBT file,
			// and the copy must not hold the mod's own folder, so snapshots never contain copies
			// of earlier snapshots.
			assertTrue(Files.isRegularFile(mod("snapshot_0/level.dat")));
			assertTrue(Files.isRegularFile(mod("snapshot_0_runtime.nbt")));
			assertFalse(Files.exists(mod("snapshot_0/.return_by_death")));
		}
	}

	@Test
	void singlePlayerDeathRollsWorldAndPlayerBack() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 spawn = world.method_43126();
			class_2338 chestPos = spawn.method_10069(3, 0, 0);
			world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
			class_2595 chest = (class_2595) world.method_8321(chestPos);
			chest.method_5447(0, new class_1799(class_1802.field_8477, 3));
			class_1297 pig = class_1299.field_6093.method_5883(world);
			pig.method_5808(spawn.method_10263() + 5.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0, 0);
			world.method_8649(pig);
			// The chest with 3 items and the pig exist before this join, so both are part of BASE;
			// everything changed below happens after it and should be undone.
			class_3222 player = game.joinHostAndAwaitBase();
			double x = player.method_23317(), z = player.method_23321();

			// One position gains a block and one loses its block, and the chest loses items from
			// slot 0; each of these is checked again after the rollback.
			class_2338 placed = spawn.method_10069(-3, 0, 0), broken = spawn.method_10069(0, -1, 2);
			class_2680 brokenState = state(world, broken);
			world.method_8652(placed, class_2246.field_10340.method_9564(), 3);
			world.method_8652(broken, class_2246.field_10124.method_9564(), 3);
			chest.method_5434(0, 2);
			class_1297 zombie = class_1299.field_6051.method_5883(world);
			zombie.method_5808(x + 6, player.method_23318(), z + 6, 0, 0);
			world.method_8649(zombie);
			pig.method_5643(world.method_48963().generic(), 100.0F);
			player.method_5808(x + 20, player.method_23318(), z, 0, 0);
			player.method_5643(world.method_48963().generic(), 5.0F);
			player.method_31548().method_5447(0, new class_1799(class_1802.field_8477, 1));
			// The client player's field_6213 is set to 7 here and must read 0 once the rollback
			// packet has been handled.
			Game.CLIENT.field_1724.field_6213 = 7;
			game.tick(1);

			// The command succeeds, yet the player is not dead right after it, because the death
			// becomes a rollback instead.
			assertEquals(1, game.run(player, "/kill"));
			assertFalse(player.method_29504());
			game.tick(1);
			// The flash lasts 280 ms from the packet, so the frame is drawn right after the tick.
			List<class_332.Drawn> frame = Game.CLIENT.render(1.0F).drawn;
			// Every change made after BASE is reverted. The placed block is gone, the broken block
			// is back, and the chest holds 3 again. The zombie spawned later is gone and the pig
			// killed later is back.
			assertEquals(class_2246.field_10124, state(world, placed).method_26204());
			assertEquals(brokenState, state(world, broken));
			assertEquals(3, ((class_2595) world.method_8321(chestPos)).method_5438(0).method_7947());
			assertNull(world.method_14190(zombie.method_5667()));
			assertNotNull(world.method_14190(pig.method_5667()));
			// The player is back at the BASE x/z with 20 health and an empty slot 0. The player
			// also has the field_5916 effect and hears the reload sound, and the client freezes
			// input.
			assertAt(x, z, player);
			assertEquals(20.0F, player.method_6032());
			assertTrue(player.method_31548().method_5438(0).method_7960());
			assertNotNull(player.method_6112(class_1294.field_5916));
			assertTrue(player.playedSounds.contains(ReturnByDeathMod.RELOAD_SOUND_ID));
			assertTrue(ReturnByDeathClient.isInputFrozen());
			assertEquals(0, Game.CLIENT.field_1724.field_6213);
			assertTrue(frame.stream().anyMatch(d -> d.kind() == class_332.Kind.FILL));
		}
	}

	@Test
	void secondDeathBeforeTheQueuedRollbackJoinsIt() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			// Two deaths land before the tick that runs the rollback. The later check expects
			// method_5578 on WITCH_FRAGRANCE_EFFECT to report 0, so the second death joined the
			// queued rollback instead of counting again.
			assertEquals(1, game.run(player, "/kill"));
			assertEquals(1, game.run(player, "/kill"));
			assertFalse(player.method_29504());
			game.tick(1);
			assertEquals(0, player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT).method_5578());
		}
	}

	@Test
	void multiplayerDeathRollsEveryoneBackWithStressAndChainedPenalty() throws Exception {
		try (Game game = Game.dedicated(dir)) {
			class_3222 dying = game.join("Alex");
			game.awaitBaseSnapshot();
			class_3222 other = game.join("Sam");
			double x = dying.method_23317(), z = dying.method_23321();
			dying.method_5808(x + 10, dying.method_23318(), z, 0, 0);
			other.method_5808(x - 10, other.method_23318(), z, 0, 0);

			// In multiplayer one death moves every player back, including the one who did not die;
			// only the dying player gains stress, 1.0 against 0.0.
			Game.kill(dying);
			game.tick(1);
			assertAt(x, z, dying);
			assertAt(x, z, other);
			assertEquals(1.0D, ((PlayerStressData) dying).returnByDeath$getStress());
			assertEquals(0.0D, ((PlayerStressData) other).returnByDeath$getStress());
			assertEquals(20.0F, dying.method_6063());

			// This death comes 10 ticks after the first rollback, so the chained penalty lowers
			// the dying player's method_6063 value from 20 to 19, while the other player stays at
			// 20.
			game.tick(10);
			Game.kill(dying);
			game.tick(1);
			assertEquals(19.0F, dying.method_6063());
			assertEquals(20.0F, other.method_6063());
			// Once 200 more ticks pass, the penalty has worn off and the value is back to 20.
			game.tick(200);
			assertEquals(20.0F, dying.method_6063());
		}
	}

	@Test
	void singlePlayerBedSchedulesLatestWorldSnapshot() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			player.method_5808(player.method_23317() + 4, player.method_23318(), player.method_23321(), 0, 0);
			double x = player.method_23317(), z = player.method_23321();
			class_2338 kept = player.method_24515().method_10069(0, 0, 3);
			world.method_8652(kept, class_2246.field_10340.method_9564(), 3);
			// The block placed before using the bed must survive the later rollback, which shows
			// that the latest snapshot, not BASE, is used.
			useBed(player, player.method_24515().method_10069(1, 0, 0));
			// After 199 ticks no latest snapshot exists yet; after 202 more it is awaited, since
			// the file appears only once the write completes.
			game.tick(199);
			assertFalse(Files.exists(mod("snapshot_1_runtime.nbt")));
			game.tick(202);
			game.await(() -> Files.exists(mod("snapshot_1_runtime.nbt")), false);

			// The death 30 blocks away returns the player to the position at bed time, and the
			// block placed before the bed is still there.
			player.method_5808(x + 30, player.method_23318(), z, 0, 0);
			Game.kill(player);
			game.tick(1);
			assertAt(x, z, player);
			assertEquals(class_2246.field_10340, state(world, kept).method_26204());
		}
	}

	@Test
	void multiplayerBedSavesThePlayerAndSleepResetSavesTheWorld() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3218 world = host.method_51469();
			world.method_8450().method_20746(class_1928.field_19390).set(false);
			game.awaitBaseSnapshot();
			class_3222 guest = game.join("Guest");
			double x = host.method_23317(), z = host.method_23321();
			host.method_5808(x + 4, host.method_23318(), z, 0, 0);
			// In multiplayer the bed saves only the host. After the death the host returns to the
			// bed position at x + 4, while the guest goes back to the BASE position at x.
			useBed(host, host.method_24515().method_10069(1, 0, 0));
			game.tick(200);
			host.method_5808(x + 30, host.method_23318(), z, 0, 0);
			Game.kill(host);
			game.tick(1);
			assertAt(x + 4, z, host);
			assertAt(x, z, guest);

			// The time is set and both players sleep; the await holds until the time modulo 24000
			// is below 1000, and only then does the world snapshot's delay start.
			world.method_29199(13000L);
			useBed(host, host.method_24515().method_10069(1, 0, 0));
			useBed(guest, guest.method_24515().method_10069(-1, 0, 0));
			assertTrue(host.method_6113() && guest.method_6113());
			game.await(() -> world.method_8532() % 24000L < 1000L, true);
			// The world snapshot is not written 199 ticks after the sleep reset, but it does
			// appear after 102 more.
			game.tick(199);
			assertFalse(Files.exists(mod("snapshot_1_runtime.nbt")));
			game.tick(102);
			game.await(() -> Files.exists(mod("snapshot_1_runtime.nbt")), false);
		}
	}

	@Test
	@Timeout(120)
	void saveLoadTakesLatestSnapshotAndAnswersBusyAndFailed() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinHostAndAwaitBase();
			Path fifo = dir.resolve("held.fifo");
			// A FIFO in the world directory is used to hold the first save open long enough for
			// the second command to find it busy.
			assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
			assertEquals(1, game.run(host, "/save_load"));
			assertEquals("Saving a snapshot...", Game.lastMessage(host));
			// The second /save_load returns 0 with the busy message because the first save has not
			// finished.
			assertEquals(0, game.run(host, "/save_load"));
			assertEquals("A snapshot is already being saved", Game.lastMessage(host));
			// Opening the FIFO for writing and closing it lets the held save go on, so "Snapshot
			// saved" arrives and snapshot_1 exists.
			new FileOutputStream(fifo.toFile()).close();
			game.await(() -> "Snapshot saved".equals(Game.lastMessage(host)), true);
			assertTrue(Files.isDirectory(mod("snapshot_1")));
			// All whitespace is removed before the search, so the check does not depend on how
			// state.json is formatted.
			assertTrue(Files.readString(mod("state.json")).replaceAll("\\s", "").contains("\"hasLatestSnapshot\":true"));

			Files.delete(fifo);
			// A symbolic link to a path that does not exist makes the next save, started with
			// result 1, end with the failure message.
			Files.createSymbolicLink(dir.resolve("dangling"), dir.resolve("missing"));
			assertEquals(1, game.run(host, "/save_load"));
			game.await(() -> "The snapshot could not be saved".equals(Game.lastMessage(host)), true);
		}
	}

	@Test
	void snapshotCommandsRefuseWrongSourcesAndEmptyServers() throws Exception {
		try (Game game = Game.dedicated(dir)) {
			// With no player online, the console gets the first refusal; the /load_save refusal
			// then lands as the second console message, index 1.
			assertEquals(0, game.server.runCommand(game.server.method_3739(), "/save_load"));
			assertEquals("No player is online", game.server.consoleMessages.get(0).getString());
			assertEquals(0, game.server.runCommand(game.server.method_3739(), "/load_save"));
			assertEquals("There is no snapshot to return to", game.server.consoleMessages.get(1).getString());
			class_3222 player = game.join("Alex");
			assertEquals(0, game.run(player, "/save_load"));
			assertEquals("On a dedicated server this command runs from the console only", Game.lastMessage(player));
		}
		// A separate world folder is used for the LAN case, so the dedicated world above is not
		// reused. Here both a guest and the console are refused, because only the host may run the
		// snapshot commands.
		try (Game game = Game.integrated(dir.resolve("lan"))) {
			game.joinLocal("Host");
			class_3222 guest = game.join("Guest");
			assertEquals(0, game.run(guest, "/load_save"));
			assertEquals("Only the host player can run this command", Game.lastMessage(guest));
			assertEquals(0, game.server.runCommand(game.server.method_3739(), "/save_load"));
			assertEquals("Only the host player can run this command", game.server.consoleMessages.get(0).getString());
		}
	}

	@Test
	void loadSaveRollsBackWithoutDeathEffectsAndAnswersBusy() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinHostAndAwaitBase();
			double x = host.method_23317(), z = host.method_23321();
			host.method_5808(x + 8, host.method_23318(), z, 0, 0);
			// /load_save goes back to BASE at once, without a tick, and gives neither the
			// field_5916 effect nor WITCH_FRAGRANCE_EFFECT, unlike a death.
			assertEquals(1, game.run(host, "/load_save"));
			assertEquals("Returned to the base snapshot", Game.lastMessage(host));
			assertAt(x, z, host);
			assertNull(host.method_6112(class_1294.field_5916));
			assertNull(host.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));

			host.method_5808(x + 8, host.method_23318(), z, 0, 0);
			// After saveLatest, the same command goes back to the latest snapshot at x + 8 instead
			// of BASE.
			game.saveLatest(host);
			host.method_5808(x - 8, host.method_23318(), z, 0, 0);
			assertEquals(1, game.run(host, "/load_save"));
			assertEquals("Returned to the latest snapshot", Game.lastMessage(host));
			assertAt(x + 8, z, host);

			// No tick follows the /kill, so its rollback is still queued and /load_save is refused
			// as busy.
			game.run(host, "/kill");
			assertEquals(0, game.run(host, "/load_save"));
			assertEquals("A rollback is already running", Game.lastMessage(host));
		}
	}

	@Test
	void snapshotOutlivesRestart() throws Exception {
		class_2338 before, after;
		double x, z;
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinHostAndAwaitBase();
			class_3218 world = host.method_51469();
			host.method_5808(host.method_23317() + 5, host.method_23318(), host.method_23321(), 0, 0);
			x = host.method_23317();
			z = host.method_23321();
			before = host.method_24515().method_10069(0, 0, 2);
			after = host.method_24515().method_10069(0, 0, -2);
			world.method_8652(before, class_2246.field_10340.method_9564(), 3);
			// The block at before exists when the latest snapshot is taken; the block at after is
			// placed only later, then the game is closed.
			game.saveLatest(host);
			world.method_8652(after, class_2246.field_10340.method_9564(), 3);
		}
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3218 world = host.method_51469();
			// After the restart the block at after is still present, so the world was saved on
			// close, yet the snapshot from the first session is still the one a death returns to.
			assertEquals(class_2246.field_10340, state(world, after).method_26204());
			host.method_5808(x + 40, host.method_23318(), z, 0, 0);
			Game.kill(host);
			game.tick(1);
			// The death restores the snapshot's position and blocks: the block at before is kept
			// and the block at after is gone.
			assertAt(x, z, host);
			assertEquals(class_2246.field_10340, state(world, before).method_26204());
			assertEquals(class_2246.field_10124, state(world, after).method_26204());
		}
	}

	/** Far from the player (outside the snapshot's own block entity and entity area), so only the hooks record changes there. */
	private static class_2338 far(class_3218 world) {
		return world.method_43126().method_10069(400, 0, 0);
	}

	/** The player joins (BASE), the changes run before any tick, then a death and the rollback at the end of the tick. */
	private void dieAfter(Game game, Runnable changes) throws InterruptedException {
		class_3222 player = game.joinHostAndAwaitBase();
		changes.run();
		Game.kill(player);
		game.tick(1);
	}

	@Test
	void blockAndExplosionChangesAreUndone() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 far = far(world);
			class_2338 ground = new class_2338(far.method_10263(), world.method_8624(class_2902.class_2903.field_13203, far.method_10263(), far.method_10260()) - 1, far.method_10260());
			Map<class_2338, class_2680> before = new HashMap<>();
			// The loop records a 9x9x9 cube around ground: i % 9 - 4, i / 9 % 9 - 4 and i / 81 - 4
			// each run from -4 to 4. For example, i = 82 gives the offset (-3, -4, -3).
			for (int i = 0; i < 729; i++) {
				class_2338 pos = ground.method_10069(i % 9 - 4, i / 9 % 9 - 4, i / 81 - 4);
				before.put(pos, state(world, pos));
			}
			// This position is 10 blocks up and 9 along z, outside the recorded cube, so it is
			// checked on its own.
			class_2338 placed = far.method_10069(0, 10, 9);
			dieAfter(game, () -> {
				world.method_8652(placed, class_2246.field_10340.method_9564(), 3);
				// The assertion on method_8346 makes sure the explosion changed something, so the
				// cube check below proves a real rollback.
				assertFalse(world.createExplosion(null, ground.method_10263() + 0.5, ground.method_10264() + 0.5, ground.method_10260() + 0.5, 3.0F, true).method_8346().isEmpty());
			});
			assertEquals(class_2246.field_10124, state(world, placed).method_26204());
			before.forEach((pos, expected) -> assertEquals(expected, state(world, pos), pos.toString()));
		}
	}

	@Test
	void blockEntityInventoryChangesAreUndone() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 chestPos = far(world), hopperPos = chestPos.method_10069(2, 0, 0), jukeboxPos = chestPos.method_10069(4, 0, 0);
			world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
			world.method_8652(hopperPos, class_2246.field_10312.method_9564(), 3);
			world.method_8652(jukeboxPos, class_2246.field_10223.method_9564(), 3);
			class_2595 chest = (class_2595) world.method_8321(chestPos);
			class_2614 hopper = (class_2614) world.method_8321(hopperPos);
			class_2619 jukebox = (class_2619) world.method_8321(jukeboxPos);
			chest.method_5447(0, new class_1799(class_1802.field_8477, 5));
			jukebox.method_5447(0, new class_1799(class_1802.field_8477, 1));
			dieAfter(game, () -> {
				class_3222 player = game.server.method_3760().method_14571().get(0);
				// Inside the changes, a click on slot 0 of a class_1707 screen built on the chest,
				// a hopper insert and a jukebox method_5434 all happen after BASE. The checks
				// below expect the chest at 5, hopper slot 1 empty and the jukebox at 1.
				class_1707 screen = new class_1707(1, player.method_31548(), chest, 3);
				screen.method_7593(0, 0, class_1713.field_7790, player);
				hopper.method_5447(1, new class_1799(class_1802.field_8477, 2));
				jukebox.method_5434(0, 1);
			});
			assertEquals(5, ((class_2595) world.method_8321(chestPos)).method_5438(0).method_7947());
			assertTrue(((class_2614) world.method_8321(hopperPos)).method_5438(1).method_7960());
			assertEquals(1, ((class_2619) world.method_8321(jukeboxPos)).method_5438(0).method_7947());
		}
	}

	@Test
	void entityChangesAreUndone() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 far = far(world);
			double fx = far.method_10263(), fz = far.method_10260() + 0.5, y = world.method_8624(class_2902.class_2903.field_13203, far.method_10263(), far.method_10260());
			class_1297 zombie = spawn(world, class_1299.field_6051.method_5883(world), fx + 0.5, y, fz);
			class_1297 pig = spawn(world, class_1299.field_6093.method_5883(world), fx + 3.5, y, fz);
			class_1297 mover = spawn(world, class_1299.field_6093.method_5883(world), fx + 6.5, y, fz);
			class_1542 item = (class_1542) spawn(world, new class_1542(world, fx + 9.5, y, fz, new class_1799(class_1802.field_8477, 2)), 0, 0, 0);
			class_1542 a = (class_1542) spawn(world, new class_1542(world, fx + 12.5, y, fz, new class_1799(class_1802.field_8831, 1)), 0, 0, 0);
			// Two one-item stacks of the same item are spawned 0.2 blocks apart. After the
			// rollback each must still hold exactly 1.
			class_1542 b = (class_1542) spawn(world, new class_1542(world, fx + 12.7, y, fz, new class_1799(class_1802.field_8831, 1)), 0, 0, 0);
			item.method_6989();
			UUID[] spawned = new UUID[1];
			dieAfter(game, () -> {
				class_3222 player = game.server.method_3760().method_14571().get(0);
				zombie.method_5643(world.method_48963().generic(), 5.0F);
				pig.method_31472();
				item.method_5694(player);
				// The extra zombie's id is kept in an array because the lambda cannot assign a
				// local variable; the tick inside the lambda lets the pushed pig move before the
				// death.
				spawned[0] = spawn(world, class_1299.field_6051.method_5883(world), fx + 15.5, y, fz).method_5667();
				mover.method_18799(new class_243(1.0, 0.0, 0.0));
				game.tick(1);
			});
			// The damaged zombie is back to 20 health, the removed pig exists again, and the
			// pushed pig is back at fx + 6.5.
			assertEquals(20.0F, ((class_1309) world.method_14190(zombie.method_5667())).method_6032());
			assertNotNull(world.method_14190(pig.method_5667()));
			assertEquals(fx + 6.5, world.method_14190(mover.method_5667()).method_23317(), 1.0E-6);
			// The picked-up item is back with 2, and the zombie spawned after BASE is absent.
			assertEquals(2, ((class_1542) world.method_14190(item.method_5667())).method_6983().method_7947());
			assertEquals(1, ((class_1542) world.method_14190(a.method_5667())).method_6983().method_7947());
			assertEquals(1, ((class_1542) world.method_14190(b.method_5667())).method_6983().method_7947());
			assertNull(world.method_14190(spawned[0]));
		}
	}

	private static class_1297 spawn(class_3218 world, class_1297 entity, double x, double y, double z) {
		// An x of 0 means keep the position the entity was built with; callers pass 0, 0, 0 for
		// item entities and boats constructed at their spot.
		if (x != 0) {
			entity.method_5808(x, y, z, 0, 0);
		}
		world.method_8649(entity);
		return entity;
	}

	/**
	 * Minimal stored data: one int kept under the "value" key by method_75 and rebuilt from that
	 * key by read, so the test can tell the in-memory and stored copies apart.
	 */
	static final class Counter extends class_18 {
		int value;

		static Counter read(class_2487 nbt) {
			Counter counter = new Counter();
			counter.value = nbt.method_10550("value");
			return counter;
		}

		@Override
		public class_2487 method_75(class_2487 nbt) {
			nbt.method_10569("value", this.value);
			return nbt;
		}
	}

	@Test
	void persistentStateChangesAreUndone() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_26 manager = game.server.method_30002().method_17983();
			// The counter is created and set to 1 before dieAfter joins the player, so value 1 is
			// what BASE holds.
			Counter counter = manager.method_17924(Counter::read, Counter::new, "rbd_counter");
			counter.value = 1;
			counter.method_80();
			// After BASE the counter is set to 2 and a second entry, rbd_new, is created;
			// method_80 is called after each change, as it was for the first value.
			dieAfter(game, () -> {
				counter.value = 2;
				counter.method_80();
				manager.method_17924(Counter::read, Counter::new, "rbd_new").method_80();
			});
			// Both the loaded object and the stored "data" compound must read 1 again after the
			// rollback.
			assertEquals(1, manager.method_20786(Counter::read, "rbd_counter").value);
			assertEquals(1, manager.method_17923("rbd_counter", 0).method_10562("data").method_10550("value"));
			// The entry created after BASE is gone from the manager, and no data/rbd_new.dat file
			// remains in the world folder.
			assertNull(manager.method_20786(Counter::read, "rbd_new"));
			assertFalse(Files.exists(dir.resolve("data/rbd_new.dat")));
		}
	}

	@Test
	void raidsAndCreeperFuseAreRolledBack() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			world.method_8450().method_20746(class_1928.field_19390).set(false);
			// The creeper is spawned and its fuse is run for 5 ticks before the join, so the fuse
			// value read here is part of BASE.
			class_1548 creeper = (class_1548) spawn(world, class_1299.field_6046.method_5883(world), world.method_43126().method_10263() + 6.5, world.method_43126().method_10264() + 20, world.method_43126().method_10260() + 0.5);
			creeper.method_7004();
			game.tick(5);
			float fuse = creeper.method_7003(1.0F);
			assertTrue(fuse > 0.0F);
			dieAfter(game, () -> {
				world.method_19495().startRaid(game.server.method_3760().method_14571().get(0));
				game.tick(5);
			});
			// The raid started after BASE is gone, and the creeper's fuse equals the value saved
			// before, not the value after 5 more ticks.
			assertEquals(0, world.method_19495().getRaidCount());
			assertEquals(fuse, ((class_1548) world.method_14190(creeper.method_5667())).method_7003(1.0F), 1.0E-6);
		}
	}

	@Test
	void entitiesNearEveryPlayerSurviveARollback() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3218 world = game.server.method_30002();
			class_2338 spawn = world.method_43126();
			class_1297 boat = spawn(world, new class_1690(world, spawn.method_10263() + 4.5, spawn.method_10264() + 1, spawn.method_10260() + 0.5), 0, 0, 0);
			class_1297 pig = spawn(world, class_1299.field_6093.method_5883(world), spawn.method_10263() + 4.5, spawn.method_10264() + 1, spawn.method_10260() + 0.5);
			// The pig is set to ride the boat before anyone joins, so the link between the two is
			// part of the saved state.
			pig.method_5804(boat);
			class_3222 host = game.joinHostAndAwaitBase();
			class_3222 guest = game.join("Guest");
			// The guest is moved 1000 blocks away before saveLatest, so the boat and pig lie near
			// the host only.
			guest.method_5808(host.method_23317() + 1000, host.method_23318(), host.method_23321(), 0, 0);
			game.saveLatest(host);
			Game.kill(host);
			game.tick(1);
			// The restored pig must ride the restored boat itself, not a second copy, so the mount
			// link survives the rollback.
			class_1297 restored = world.method_14190(boat.method_5667());
			assertNotNull(restored);
			assertEquals(restored, world.method_14190(pig.method_5667()).method_5854());
		}
	}
}
