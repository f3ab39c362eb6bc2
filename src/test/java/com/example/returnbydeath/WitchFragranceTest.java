/*
 * Checks the witch's fragrance end to end in an integrated game opened in the per-test temp
 * directory: death rollbacks add stacks, milk leaves the stack while /clear_majo removes it, an
 * aura lures and buffs hostiles near a carrier, the resistance buff cuts damage, and hostiles
 * spawn by day or get extra night spawn passes around a carrier. The helpers set state directly
 * instead of playing it out: carry replaces the stack with an endless one, zombie places a mob,
 * and tickUntilLured and spawnRound advance the game by up to one aura interval. A stack's
 * amplifier is its layer count minus one, so carry(player, 9) means ten layers.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1299;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1317;
import net.minecraft.class_1588;
import net.minecraft.class_1642;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_2818;
import net.minecraft.class_31;
import net.minecraft.class_3730;
import net.minecraft.class_3218;
import net.minecraft.class_5134;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WitchFragranceTest {
	/**
	 * JUnit gives each test method its own new directory, so worlds opened by separate tests never
	 * share a directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Clearing before adding makes the amplifier argument the one the player ends up with,
	 * whatever stack was there before. Duration -1 gives the endless effect that the rollback test
	 * expects a death to leave.
	 */
	private static void carry(class_3222 player, int amplifier) {
		ReturnByDeathMod.clearWitchFragrance(player);
		player.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, amplifier, false, false, true));
	}

	private static class_1293 fragrance(class_3222 player) {
		return player.method_6112(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT);
	}

	/**
	 * The returned mob is already in the world, so the aura and spawn code see it on the next
	 * tick; callers keep the reference to read its effects, attributes and health.
	 */
	private static class_1642 zombie(class_3218 world, double x, double y, double z) {
		class_1642 zombie = class_1299.field_6051.method_5883(world);
		zombie.method_5814(x, y, z);
		world.method_8649(zombie);
		return zombie;
	}

	private static class_1293 effect(class_1309 entity, class_1291 type) {
		return entity.method_6112(type);
	}

	/**
	 * Flips one boolean game rule. The spawn-condition test shows that setting field_19390 to
	 * false stops day spawns around a carrier, which is why the aura tests turn it off before
	 * placing their own mobs.
	 */
	private static void rule(class_3218 world, class_1928.class_4313<class_1928.class_4310> key, boolean value) {
		world.method_8450().method_20746(key).set(value);
	}

	/** Ticks until the aura has reached the mob (at most one aura interval). */
	private static void tickUntilLured(Game game, class_1309 mob) {
		// The loop ends as soon as the lure appears; if it has not appeared after 20 ticks, the
		// caller's assertions fail on the missing effect instead of the test waiting on.
		for (int i = 0; i < 20 && effect(mob, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT) == null; i++) {
			game.tick(1);
		}
	}

	@Test
	void eachDeathRollbackAddsAStackThatOutlastsTheRollback() {
		// Try-with-resources closes the game even when an assertion fails, so each test ends its
		// own game.
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			game.tick(5);
			// The fresh player carries no fragrance, so the ticks after this death must leave a
			// first stack at amplifier 0 that is endless and shows its icon.
			game.run(player, "/kill");
			game.tick(5);
			class_1293 first = fragrance(player);
			assertNotNull(first, "none becomes the first stack");
			assertEquals(0, first.method_5578());
			assertTrue(first.method_48559(), "no end");
			assertTrue(first.method_5592(), "icon shown");

			// Amplifier 2 is three layers; one more death must make it four layers, amplifier 3,
			// and still endless.
			carry(player, 2);
			game.run(player, "/kill");
			game.tick(5);
			assertEquals(3, fragrance(player).method_5578());
			assertTrue(fragrance(player).method_48559());
		}
	}

	@Test
	void clearMajoAloneRemovesTheFragrance() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			// Five layers sit alongside a plain 200-tick effect so that drinking the item can be
			// seen to clear the one while the other stays at amplifier 4.
			carry(player, 4);
			player.method_6092(new class_1293(class_1294.field_5904, 200));
			player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8103));
			player.finishUsingItem(class_1268.field_5808);
			assertNull(player.method_6112(class_1294.field_5904), "milk clears the rest");
			assertFalse(player.method_6012());
			assertFalse(player.method_6016(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
			assertNull(player.method_6111(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
			assertEquals(4, fragrance(player).method_5578());

			// /clear_majo returns 1 and reports the fade when it removed a stack, and 0 with a
			// different message when there was none.
			assertEquals(1, game.run(player, "/clear_majo"));
			assertNull(fragrance(player));
			assertEquals("The witch's fragrance has faded", Game.lastMessage(player));
			assertEquals(0, game.run(player, "/clear_majo"));
			assertEquals("You carry no witch's fragrance", Game.lastMessage(player));
		}
	}

	@Test
	void auraLuresAndStrengthensHostilesNearACarrierEveryTwentyTicks() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			rule(world, class_1928.field_19390, false);
			// Ten layers give a radius of 21 and buffs at amplifier 0. The mob near sits exactly
			// at 21 blocks and far one block beyond, while stronger and weaker start with effects
			// the aura must keep or replace.
			carry(player, 9);
			double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
			class_1642 near = zombie(world, x + 21, y, z);
			class_1642 far = zombie(world, x - 22, y, z);
			class_1642 stronger = zombie(world, x, y, z + 5);
			stronger.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT, 600, 5));
			class_1642 weaker = zombie(world, x, y, z - 5);
			weaker.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT, 1000, 0));
			tickUntilLured(game, near);

			assertEquals(20, effect(near, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5578(), "12 + 9 blocks, +1 follow range a level");
			for (class_1291 buff : List.of(ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT, ReturnByDeathMod.WITCH_FRAGRANCE_RESISTANCE_EFFECT, ReturnByDeathMod.WITCH_FRAGRANCE_SPEED_EFFECT)) {
				// All three buffs share the same level and the 60-tick duration that the aura
				// sets.
				assertEquals(0, effect(near, buff).method_5578(), buff.toString());
				assertEquals(60, effect(near, buff).method_5584());
			}
			// Lure amplifier 20 means 21 levels, so this attribute rises from 35 to 56; each buff
			// at amplifier 0 adds one percent, so 3.0 becomes 3.03 and 0.23 becomes 0.2323.
			assertEquals(35.0 + 21.0, near.method_26825(class_5134.field_23717), 1e-9);
			assertEquals(3.0 * 1.01, near.method_26825(class_5134.field_23721), 1e-9);
			assertEquals(0.23 * 1.01, near.method_26825(class_5134.field_23719), 1e-9);
			assertTrue(far.method_6026().isEmpty(), "22 blocks is outside the radius");
			// A mob that already holds a higher buff keeps it. The weaker lure, at amplifier 0
			// with 1000 ticks left, is replaced, so level wins over remaining time.
			assertEquals(5, effect(stronger, ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT).method_5578(), "never lowered");
			assertEquals(20, effect(weaker, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5578());
			assertEquals(60, effect(weaker, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5584(), "a weaker one is replaced");

			// The same level with more than 40 ticks left is kept; with 40 left it is refreshed.
			near.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT, 61, 0));
			// After the last aura run, power has 61 ticks left and lure has 60. These 19 ticks
			// bring lure down to 41. On the twentieth tick lure stands at 40 and is reset to 60,
			// while power, at 41, is kept.
			game.tick(19);
			assertEquals(41, effect(near, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5584(), "not every tick");
			game.tick(1);
			assertEquals(60, effect(near, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5584());
			assertEquals(41, effect(near, ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT).method_5584());
		}
	}

	@Test
	void auraRadiusAndBuffLevelAtTheLayerEdges() {
		// layers -> radius, buff amplifier (-1: none)
		int[][] cases = {{9, 20, -1}, {19, 30, 0}, {20, 31, 1}, {600, 611, 49}};
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			rule(world, class_1928.field_19390, false);
			double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
			// Nine layers reach 20 blocks with no buff, ten start the buffs, twenty give amplifier
			// 1, and 600 layers give 49, fewer than one level per ten layers would reach.
			for (int[] c : cases) {
				// carry takes an amplifier, which is one less than the layer count.
				carry(player, c[0] - 1);
				class_1642 edge = zombie(world, x + c[1], y, z);
				// The second mob sits one block past the radius on the other side and must get no
				// lure.
				class_1642 outside = zombie(world, x - c[1] - 1, y, z);
				tickUntilLured(game, edge);
				String layers = c[0] + " layers";
				assertEquals(c[1] - 1, effect(edge, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT).method_5578(), layers);
				class_1293 power = effect(edge, ReturnByDeathMod.WITCH_FRAGRANCE_POWER_EFFECT);
				assertEquals(c[2], power == null ? -1 : power.method_5578(), layers);
				assertNull(effect(outside, ReturnByDeathMod.WITCH_FRAGRANCE_LURE_EFFECT), layers);
				// Both mobs are removed, so the next case, with another radius, starts without
				// lured mobs around the player.
				edge.method_31472();
				outside.method_31472();
			}
		}
	}

	@Test
	void resistanceTakesOnePercentOffDamageALevelUpToHalf() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			// Each case pairs a resistance amplifier with the damage expected from a 10-point hit.
			// With none, the hit takes 10. Amplifier 9 (ten levels, 10%) takes 9. Amplifier 49
			// (50%) takes 5. Amplifier 99 still takes 5, because the reduction stops at half.
			int[][] cases = {{-1, 10}, {9, 9}, {49, 5}, {99, 5}};
			for (int[] c : cases) {
				// A new mob for each case keeps damage from an earlier case from adding up in the
				// health check against 20.
				class_1642 mob = zombie(world, player.method_23317() + 3, player.method_23318(), player.method_23321());
				if (c[0] >= 0) {
					mob.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_RESISTANCE_EFFECT, 60, c[0]));
				}
				assertTrue(mob.method_5643(world.method_48963().generic(), 10.0F));
				assertEquals(20.0F - c[1], mob.method_6032(), 1e-4F, "amplifier " + c[0]);
			}
		}
	}

	/** A carrier 40 blocks from the world spawn at noon, with 15 kept hostiles at its feet: the vanilla mob cap is full, 16 is not. */
	private class_3222 dayCarrier(Game game) {
		class_3222 player = game.joinHostAndAwaitBase();
		class_3218 world = player.method_51469();
		world.method_8409().method_43052(6L);
		world.method_29199(6000L);
		// x 40.5 puts the carrier 40 blocks from the world spawn checked at (0.5, 0.5), so spots
		// at least 24 blocks from both lie within the 50-block search.
		player.method_5814(40.5, 64.0, 0.5);
		carry(player, 0);
		// Fifteen is the count at which day spawns still happen; the sixteenth added in the later
		// test must stop them.
		for (int i = 0; i < 15; i++) {
			zombie(world, 40.5, 64.0, 1.5).method_5971();
		}
		return player;
	}

	/** One aura interval; returns the hostiles spawned in it and takes them away again. */
	private static List<class_1588> spawnRound(Game game, class_3218 world) {
		// Twenty ticks are one aura interval, the same bound that tickUntilLured uses.
		game.tick(20);
		List<class_1588> spawned = new ArrayList<>();
		for (class_1297 entity : world.method_27909()) {
			// Mobs for which method_5947 is true are neither counted nor removed, so the result
			// holds only the hostiles spawned in this round.
			if (entity instanceof class_1588 hostile && !hostile.method_5947()) {
				spawned.add(hostile);
			}
		}
		// Removing them keeps the hostile count the same at the start of every round.
		spawned.forEach(class_1297::method_31472);
		return spawned;
	}

	@Test
	void byDayHostilesSpawnAroundACarrierOnStandableSpotsAwayFromPlayersAndTheWorldSpawn() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = dayCarrier(game);
			class_3218 world = player.method_51469();
			int spawned = 0;
			for (int round = 0; round < 30; round++) {
				for (class_1588 mob : spawnRound(game, world)) {
					spawned++;
					String at = mob.method_23317() + " " + mob.method_23318() + " " + mob.method_23321();
					assertEquals(64.0, mob.method_23318(), at);
					assertTrue(Math.abs(mob.method_23317() - 40.5) <= 58 && Math.abs(mob.method_23321() - 0.5) <= 58, "a spot within 50, a group within 8 of it: " + at);
					// 576 is 24 squared: a spawn must be more than 24 blocks from the player and
					// at least 24 blocks, on the horizontal plane, from the world spawn at (0.5,
					// 0.5).
					assertTrue(player.method_5649(mob.method_23317(), 64.0, mob.method_23321()) > 576.0, at);
					assertTrue(Math.pow(mob.method_23317() - 0.5, 2) + Math.pow(mob.method_23321() - 0.5, 2) >= 576.0, at);
				}
			}
			// Thirty rounds must spawn at least 30, one per round on average.
			assertTrue(spawned >= 30, "spawned " + spawned);
		}
	}

	@Test
	void noDaySpawnsAtSixteenHostilesOnPeacefulWithoutMobSpawningByNightOrForASpectator() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = dayCarrier(game);
			class_3218 world = player.method_51469();
			class_31 level = game.server.getSaveProperties();
			// Sixteen kept hostiles are one more than day spawning allows; the first case keeps
			// this one, and its undo removes it.
			class_1642 sixteenth = zombie(world, 40.5, 64.0, 1.5);
			sixteenth.method_5971();
			// Each pair applies one blocking condition and then undoes it, so every case is
			// checked with all the others as dayCarrier left them.
			List<Runnable[]> cases = List.of(
					new Runnable[] {() -> { }, sixteenth::method_31472},
					new Runnable[] {() -> level.setDifficulty(class_1267.field_5801), () -> level.setDifficulty(class_1267.field_5802)},
					new Runnable[] {() -> rule(world, class_1928.field_19390, false), () -> rule(world, class_1928.field_19390, true)},
					new Runnable[] {() -> world.method_29199(18000L), () -> world.method_29199(6000L)},
					// with another player far off, so that the closest player is not the spectator
					new Runnable[] {() -> {
						game.join("Other").method_5814(400.5, 64.0, 0.5);
						player.method_7336(class_1934.field_9219);
					}, () -> player.method_7336(class_1934.field_9215)});
			for (int i = 0; i < cases.size(); i++) {
				cases.get(i)[0].run();
				for (int round = 0; round < 3; round++) {
					assertEquals(List.of(), spawnRound(game, world), "case " + i);
				}
				cases.get(i)[1].run();
			}
			// Once every condition is undone, spawns must return, which shows the empty rounds
			// came from the conditions and not from the setup.
			int spawned = 0;
			for (int round = 0; round < 3; round++) {
				spawned += spawnRound(game, world).size();
			}
			assertTrue(spawned > 0, "spawns again once all is back");
		}
	}

	/**
	 * Runs class_1317's check for the type that zombie() creates, so the day tests can ask about a
	 * position without spawning anything.
	 */
	private static boolean zombieMaySpawn(class_3218 world, class_2338 pos) {
		return class_1317.method_20638(class_1299.field_6051, world, class_3730.field_16459, pos, world.method_8409());
	}

	@Test
	void byDayHostilesInsideTheRangeMaySpawnAndDoNotBurn() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			rule(world, class_1928.field_19390, false);
			world.method_29199(6000L);
			carry(player, 0);
			// x 50 and x 51 straddle the range one block apart; at noon only the inside spot may
			// take a zombie.
			class_2338 inside = new class_2338(50, 64, 0);
			class_2338 outside = new class_2338(51, 64, 0);
			assertTrue(zombieMaySpawn(world, inside));
			assertFalse(zombieMaySpawn(world, outside));
			class_1642 shaded = zombie(world, 50.5, 64.0, 0.5);
			class_1642 burning = zombie(world, 51.5, 64.0, 0.5);
			// Two ticks give the mob outside the range time to catch fire, while the one at 50
			// stays unlit.
			game.tick(2);
			assertTrue(burning.method_20802() > 0);
			assertTrue(shaded.method_20802() <= 0);

			// Clearing the fragrance takes the range away, so the same spot is refused and the
			// shaded mob burns one tick later.
			ReturnByDeathMod.clearWitchFragrance(player);
			assertFalse(zombieMaySpawn(world, inside));
			game.tick(1);
			assertTrue(shaded.method_20802() > 0);
		}
	}

	private static int monsterPasses(Game game, class_3218 world, int ticks) {
		// getOrDefault counts a category with no pass recorded yet as 0.
		int before = world.spawnPasses.getOrDefault(class_1311.field_6302, 0);
		game.tick(ticks);
		return world.spawnPasses.getOrDefault(class_1311.field_6302, 0) - before;
	}

	@Test
	void byNightChunksInACarriersReachGetExtraMonsterPasses() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			world.method_8409().method_43052(6L);
			// View distance 4 gives 9 by 9 = 81 spawning chunks around the player.
			world.viewDistance = 4;
			// the world border far off: every pass runs and none spawns, so the mob cap stays open
			world.method_8621().method_11978(1.0E6, 1.0E6);
			world.method_8621().method_11969(1.0);
			world.method_29199(18000L);
			game.tick(1);
			int chunks = world.getSpawningChunks().size();
			int inReach = 0;
			for (class_2818 chunk : world.getSpawningChunks()) {
				class_1923 pos = chunk.method_12004();
				double x = player.method_23317(), z = player.method_23321();
				// A chunk counts when its block span overlaps the square reaching 50 blocks from
				// the player on each axis; here that is 8 by 8 = 64 chunks.
				inReach += x + 50 >= pos.method_8326() && x - 50 <= pos.method_8327() && z + 50 >= pos.method_8328() && z - 50 <= pos.method_8329() ? 1 : 0;
			}
			assertEquals(81, chunks);
			assertEquals(64, inReach);
			// Without a carrier, every chunk gets exactly one monster pass per tick.
			assertEquals(chunks, monsterPasses(game, world, 1), "no carrier");

			carry(player, 0);
			// One layer adds one pass per chunk in reach, 81 + 64 = 145; 110 layers add two, 81 +
			// 128 = 209.
			assertEquals(chunks + inReach, monsterPasses(game, world, 1), "1 layer: 10 tenths");
			carry(player, 109);
			assertEquals(chunks + 2 * inReach, monsterPasses(game, world, 1), "110 layers: 20 tenths");
			carry(player, 59);
			// The sure passes over 20 ticks, 20 × 145 = 2900, are subtracted, which leaves only
			// the chance ones: 64 chunks × 20 ticks = 1280 tries at 5 in 10 expect 640, and 541 to
			// 739 is accepted.
			int chance = monsterPasses(game, world, 20) - 20 * (chunks + inReach);
			assertTrue(chance > 540 && chance < 740, "60 layers: 15 tenths, 5 in 10 of 1280: " + chance);
			carry(player, 19);
			// With 20 layers, the same 1280 tries at 1 in 10 expect 128, and 81 to 179 is
			// accepted.
			chance = monsterPasses(game, world, 20) - 20 * (chunks + inReach);
			assertTrue(chance > 80 && chance < 180, "20 layers: 11 tenths, 1 in 10 of 1280: " + chance);

			// At noon the count drops back to one extra pass per chunk in reach, though 60 layers
			// are still carried.
			world.method_29199(6000L);
			assertEquals(chunks + inReach, monsterPasses(game, world, 1), "by day one extra pass, whatever the layers");
		}
	}

	@Test
	void extraPassesStopAtTheMobCapAndRefuseMonstersOutsideTheRange() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinHostAndAwaitBase();
			class_3218 world = player.method_51469();
			rule(world, class_1928.field_19390, false);
			world.method_8409().method_43052(6L);
			world.method_29199(18000L);
			// One layer gives the 50-block range, so x 50 lies inside and x 51 outside.
			carry(player, 0);
			// underground, where the darkness check always passes
			class_2338 inside = new class_2338(50, 40, 0);
			class_2338 outside = new class_2338(51, 40, 0);
			// Underground at night the plain check admits the outside spot, so the refusal below
			// comes from the extra pass alone.
			assertTrue(zombieMaySpawn(world, outside));
			boolean[] during = new boolean[2];
			// While this runnable runs inside an extra pass, only spots within a carrier's range
			// may take a monster.
			ReturnByDeathMod.runWitchFragranceExtraSpawnPass(() -> {
				during[0] = zombieMaySpawn(world, inside);
				during[1] = zombieMaySpawn(world, outside);
			});
			assertTrue(during[0]);
			assertFalse(during[1]);

			// a mob cap of one (70 * 5 / 289): once the vanilla pass has spawned, no extra pass runs
			class_2818 chunk = world.method_8497(2, 0);
			int skipped = 0;
			// Forty tries give the cap of one many chances to be filled by the normal pass.
			for (int i = 0; i < 40; i++) {
				int before = world.spawnPasses.getOrDefault(class_1311.field_6302, 0);
				// The spawn state is built for 5 chunks, and 70 × 5 / 289 truncates to a cap of 1.
				class_1948.method_27821(world, chunk, class_1948.method_27815(5, world.method_27909()), false, true, false);
				int passes = world.spawnPasses.get(class_1311.field_6302) - before;
				List<class_1297> spawned = new ArrayList<>();
				world.method_27909().forEach(e -> {
					if (e instanceof class_1588) {
						spawned.add(e);
					}
				});
				// A single pass means the extra one was skipped, which the test accepts only when
				// the normal pass has spawned a hostile.
				if (passes == 1) {
					skipped++;
					assertFalse(spawned.isEmpty(), "skipped below the cap");
				}
				// Removing the spawned hostiles reopens the cap for the next try.
				spawned.forEach(class_1297::method_31472);
			}
			// At least one of the 40 tries must have reached the cap, or the skip rule would go
			// unchecked.
			assertTrue(skipped > 0);
		}
	}
}
