/*
 * Tests for the stress and sanity system that runs next to the rollback. They cover the operator
 * commands that change both values, the mental breakdown that starts when stress reaches 100, and
 * the social choice (0 pressure, 1 encourage) that decides what right-clicking another player
 * does. Values are read through PlayerStressData on the server player, and on
 * Game.CLIENT.field_1724 after a tick to check the sync. Action-bar and chat text are read from
 * recorded lists. Some tests also run deaths and restarts to check how stress, pending casts and
 * releases carry through.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StressSystemTest {
	@TempDir
	Path dir;

	private static double stress(Object player) {
		return ((PlayerStressData) player).returnByDeath$getStress();
	}

	private static double sanity(Object player) {
		return ((PlayerStressData) player).returnByDeath$getSanity();
	}

	/** The local client picks a social choice (0 pressure, 1 encourage) and sends it. */
	private static void choose(Game game, int id) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10804(id);
		ClientPlayNetworking.send(ReturnByDeathMod.SOCIAL_CHOICE_PACKET_ID, buf);
		game.tick(1);
	}

	/**
	 * A positive blocks value puts player east of from along x, and a negative one puts them west,
	 * at the same y and z.
	 */
	private static void placeEast(class_3222 player, class_3222 from, double blocks) {
		player.method_5814(from.method_23317() + blocks, from.method_23318(), from.method_23321());
	}

	/**
	 * Returns null when the player has received no action-bar message.
	 */
	private static String lastActionBar(class_3222 player) {
		List<class_2561> messages = player.actionBarMessages;
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).getString();
	}

	@Test
	void stressCommandsClampAnswerSyncAndRefuseBadAmountsAndNonOperators() {
		try (Game game = Game.dedicated(dir)) {
			class_3222 player = game.joinLocal("Host");
			// Stress starts at 0 and sanity at 100; the replies show the old and new value.
			assertEquals(1, game.run(player, "/add_stress 30"));
			assertEquals("Stress: 0.0 -> 30.0", Game.lastMessage(player));
			// Removing 50 from 30 clamps at 0. Dealing 130 to sanity 100 also clamps, at 0.
			game.run(player, "/del_stress 50");
			assertEquals("Stress: 30.0 -> 0.0", Game.lastMessage(player));
			game.run(player, "/add_stress 12");
			assertEquals(1, game.run(player, "/dmg_reason 130"));
			assertEquals("Sanity: 100.0 -> 0.0", Game.lastMessage(player));
			game.run(player, "/heal_reason 40");
			assertEquals("Sanity: 0.0 -> 40.0", Game.lastMessage(player));
			// A negative amount and a missing amount are both refused with 0 and change nothing,
			// so stress stays 12 and sanity stays 40.
			for (String command : List.of("/add_stress", "/del_stress", "/dmg_reason", "/heal_reason")) {
				assertEquals(0, game.run(player, command + " -1"), command);
				assertEquals(0, game.run(player, command), command);
			}
			assertEquals(12.0D, stress(player));
			assertEquals(40.0D, sanity(player));
			// After one tick the client player holds the same values, so changes are synced.
			game.tick(1);
			assertEquals(12.0D, stress(Game.CLIENT.field_1724));
			assertEquals(40.0D, sanity(Game.CLIENT.field_1724));

			// Without operator rights the three commands are refused. Stress and sanity keep their
			// defaults, 0 and 100, and the WITCH_FRAGRANCE_EFFECT is not cleared.
			class_3222 guest = game.joinWithoutOp("Guest");
			guest.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, 0));
			for (String command : List.of("/add_stress 10", "/dmg_reason 10", "/clear_majo")) {
				assertEquals(0, game.run(guest, command), command);
			}
			assertEquals(0.0D, stress(guest));
			assertEquals(100.0D, sanity(guest));
			assertTrue(guest.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
		}
	}

	@Test
	void stressCommandsInSinglePlayerAnswerDisabled() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinLocal("Host");
			assertEquals(0, game.run(player, "/dmg_reason 1"));
			assertEquals("The sanity system is off in single player", Game.lastMessage(player));
			assertEquals(100.0D, sanity(player));
		}
	}

	@Test
	void stressSanityAndPressureCastsAreSavedWithThePlayerAndSentOnJoin() {
		try (Game game = Game.dedicated(dir)) {
			class_3222 player = game.joinLocal("Host");
			class_3222 first = game.join("First");
			class_3222 second = game.join("Second");
			placeEast(first, player, 2);
			placeEast(second, player, -2);
			// Sanity is 100 - 25 = 75, which, like the stress of 42, must come back in the next
			// session.
			game.run(player, "/add_stress 42");
			game.run(player, "/dmg_reason 25");
			choose(game, 0);
			// Five pressure casts alternate between the two players, so none is a quick repeat on
			// the same target.
			for (class_3222 target : List.of(first, second, first, second, first)) {
				assertEquals(class_1269.field_5812, Game.rightClick(player, target));
			}
		}
		try (Game game = Game.dedicated(dir)) {
			class_3222 player = game.joinLocal("Host");
			assertEquals(42.0D, stress(player));
			assertEquals(75.0D, sanity(player));
			game.tick(1);
			assertEquals(42.0D, stress(Game.CLIENT.field_1724));
			assertEquals(75.0D, sanity(Game.CLIENT.field_1724));
			class_3222 first = game.join("First");
			placeEast(first, player, 2);
			// In the new session the choice is sent again; a sixth cast is still refused, because
			// the five casts from before the restart are within the 10-minute window.
			choose(game, 0);
			assertEquals(class_1269.field_5814, Game.rightClick(player, first), "five casts in the last 10 minutes");
		}
	}

	@Test
	void breakdownStartsOnlyOnUpwardCrossingAndKeepsBlindness() {
		try (Game game = Game.dedicated(dir)) {
			class_3222 player = game.joinLocal("Host");
			// Going from 0 to 90 does not reach 100, so no breakdown starts.
			game.run(player, "/add_stress 90");
			assertFalse(player.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
			// 90 + 20 clamps to 100. This first upward crossing starts the breakdown and takes 30
			// sanity, from 100 to 70.
			game.run(player, "/add_stress 20");
			assertEquals(100.0D, stress(player));
			assertEquals(70.0D, sanity(player));
			class_1293 breakdown = player.method_6112(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT);
			assertFalse(breakdown.method_5592(), "hidden icon");
			// Adding 5 at 100 and then removing 1 to reach 99 does not cross upward, so sanity
			// stays at 70.
			game.run(player, "/add_stress 5");
			game.run(player, "/del_stress 1");
			assertEquals(70.0D, sanity(player));
			// After 60 ticks the breakdown has applied field_5919, and method_5578 reports 4.
			game.tick(60);
			assertEquals(4, player.method_6112(class_1294.field_5919).method_5578());
			// Going from 99 to 100 is a new upward crossing and takes another 30 sanity, from 70
			// to 40.
			game.run(player, "/add_stress 1");
			assertEquals(40.0D, sanity(player));
		}
	}

	@Test
	void breakdownResistsMilkAndRemovalAndEndsInSinglePlayer() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3222 other = game.join("Other");
			placeEast(other, host, 40);
			game.run(host, "/add_stress 100");
			host.method_6092(new class_1293(class_1294.field_5899, 200, 0));
			// Using the held item, the milk case of this test, removes field_5899 but not the
			// breakdown. method_6016 and method_6012 both return false and leave it in place.
			host.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8103));
			host.finishUsingItem(class_1268.field_5808);
			assertFalse(host.method_6059(class_1294.field_5899));
			assertFalse(host.method_6016(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
			assertFalse(host.method_6012());
			assertTrue(host.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));

			// With only the host left, the server counts as single player and the breakdown is
			// cleared on the next tick.
			game.server.method_3760().disconnect(other);
			game.tick(1);
			assertFalse(host.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT), "single player clears the breakdown");
		}
	}

	@Test
	void breakdownWalksTowardNearestPlayerUnlessManualInput() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3222 other = game.join("Other");
			double x = host.method_23317();
			placeEast(other, host, 25);
			game.run(host, "/add_stress 100");
			// The only other player is 25 blocks away, beyond the 24-block reach, so the host does
			// not move.
			game.tick(5);
			assertEquals(x, host.method_23317(), "nobody within 24 blocks");

			// Holding the key reports manual input. Even with Other at 10 blocks and Farther at
			// 20, the host stays put for the next 10 ticks.
			Game.CLIENT.pressKey(87);
			game.tick(1);
			placeEast(other, host, 10);
			placeEast(game.join("Farther"), host, -20);
			game.tick(10);
			assertEquals(x, host.method_23317(), "manual input");
			// These loops tick only the server. Nine ticks keep the last manual-input report
			// within 10 ticks.
			for (int i = 0; i < 9; i++) {
				game.server.tick();
			}
			assertEquals(x, host.method_23317(), "manual input reported in the last 10 ticks");
			// Six more ticks push the report past 10 ticks, and the walk starts.
			for (int i = 0; i < 6; i++) {
				game.server.tick();
			}
			assertTrue(host.method_23317() > x, "the report is older than 10 ticks");
			Game.CLIENT.releaseKey(87);
			// With the key released, the host moves more than 0.5 blocks east in 5 ticks, toward
			// Other at 10 blocks rather than Farther at 20, and sanity drops below the 70 left by
			// the breakdown.
			double moved = host.method_23317();
			game.tick(5);
			assertTrue(host.method_23317() > moved + 0.5D, "toward the nearest player");
			assertTrue(sanity(host) < 70.0D, "walking drains sanity");
		}
	}

	@Test
	void breakdownAttacksEveryTwentyTicksScaledByMissingSanity() {
		try (Game game = Game.dedicated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3222 other = game.join("Other");
			placeEast(other, host, 2);
			// Stress 100 takes sanity to 70 and /dmg_reason 30 takes it to 40. The first hit is 5
			// * (1 + (100 - 40) / 100) = 8, so Other drops from 20 to 12.
			game.run(host, "/add_stress 100");
			game.run(host, "/dmg_reason 30");
			game.tick(1);
			// The next 19 ticks bring no hit; the 20th tick brings one computed from the host's
			// sanity at that moment.
			assertEquals(20.0F - 8.0F, other.method_6032(), 1.0E-4F);
			game.tick(19);
			assertEquals(12.0F, other.method_6032(), 1.0E-4F);
			game.tick(1);
			float expected = (float) (5.0D * (1.0D + (100.0D - sanity(host)) / 100.0D));
			assertEquals(12.0F - expected, other.method_6032(), 1.0E-4F);
		}
	}

	@Test
	void breakdownKillMovesHarmfulEffectsToVictimAcrossItsRollback() throws Exception {
		try (Game game = Game.dedicated(dir)) {
			// A player who joins before the BASE snapshot is written is not in it.
			class_3222 host = game.joinHostAndAwaitBase();
			class_3222 victim = game.join("Victim");
			placeEast(victim, host, 2);
			host.method_6092(new class_1293(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT, -1, 0));
			host.method_6092(new class_1293(class_1294.field_5899, 600, 1));
			game.run(host, "/add_stress 100");
			// The victim is left at 1 health so the first breakdown hit kills them and starts
			// their rollback.
			victim.method_6033(1.0F);
			game.tick(5);
			// The victim is alive again after the rollback but now holds field_5899 and the
			// breakdown. The host has lost both and keeps only WITCH_FRAGRANCE_EFFECT.
			assertTrue(victim.method_5805());
			assertTrue(victim.method_6059(class_1294.field_5899));
			assertTrue(victim.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
			assertFalse(host.method_6059(class_1294.field_5899));
			assertFalse(host.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
			assertTrue(host.method_6059(ReturnByDeathMod.WITCH_FRAGRANCE_EFFECT));
		}
	}

	@Test
	void socialChoicePacketSelectsAndInvalidOrDisabledDropsIt() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3222 other = game.join("Other");
			placeEast(other, host, 2);
			game.run(other, "/dmg_reason 50");
			// With no choice sent yet, the click does nothing.
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "nothing chosen");
			choose(game, 1);
			// At 3.5 blocks the click is out of reach, and a non-empty main hand also blocks it.
			placeEast(other, host, 3.5);
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "out of reach");
			placeEast(other, host, 2);
			host.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8229));
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "hand not empty");
			host.method_6122(class_1268.field_5808, class_1799.field_8037);
			// An empty hand within reach encourages. Other's sanity goes from 50 to 60, which is
			// the first amount of 10.
			assertEquals(class_1269.field_5812, Game.rightClick(host, other));
			assertEquals(60.0D, sanity(other));

			// Id 7 is neither 0 nor 1, so it drops the current choice instead of keeping
			// encourage.
			choose(game, 7);
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "an invalid id drops the choice");
			// With Other gone, the host is alone and the system is off, so the choice sent now is
			// dropped and nothing is chosen after Other rejoins.
			game.server.method_3760().disconnect(other);
			choose(game, 1);
			other = game.join("Other");
			placeEast(other, host, 2);
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "chosen while the system was off");
		}
	}

	@Test
	void pressureAllowsFiveCastsInTheWindowAndMultipliesTheTargetsNextRollbackStress() throws Exception {
		try (Game game = Game.integrated(dir)) {
			// A player who joins before the BASE snapshot is written is not in it.
			class_3222 host = game.joinHostAndAwaitBase();
			class_3222 target = game.join("Target");
			class_3222 bystander = game.join("Bystander");
			placeEast(target, host, 2);
			placeEast(bystander, host, -2);
			choose(game, 0);
			// Six clicks: the second one repeats the first target within 150 ms and does not
			// count. That leaves five casts, three of them on target.
			for (class_3222 player : List.of(target, target, bystander, target, bystander, target)) {
				assertEquals(class_1269.field_5812, Game.rightClick(host, player));
			}
			assertEquals("You pressured them", lastActionBar(host));
			assertEquals("You feel pressured", lastActionBar(target));
			class_3218.ParticleBurst particles = host.method_51469().spawnedParticles.get(host.method_51469().spawnedParticles.size() - 1);
			assertEquals(28, particles.count());
			assertEquals(target.method_23317(), particles.x());
			// A sixth cast on bystander is refused, since five casts already sit in the window.
			assertEquals(class_1269.field_5814, Game.rightClick(host, bystander), "a sixth cast; the repeat inside 150 ms did not count");
			assertEquals("You cannot pressure anyone again yet", lastActionBar(host));

			// The first death after the casts multiplies the usual 1.0 by 1 + 0.5 per stack: with
			// 3 stacks that gives 1.0 * 2.5 = 2.5.
			target.method_5768();
			game.tick(1);
			assertEquals(1.0D * (1.0D + 0.5D * 3), stress(target));
			// The stacks are used up, so the next death only adds the plain 1.0, giving 3.5.
			target.method_5768();
			game.tick(1);
			assertEquals(3.5D, stress(target), "the stacks are used up");

			PlayerStressData window = (PlayerStressData) bystander;
			// The window method is called directly. Five casts are recorded at times 0 to 4 with a
			// 600000 window and a limit of 5.
			for (long time = 0; time < 5; time++) {
				window.returnByDeath$tryRecordLanguagePressureCast(time, 600_000L, 5);
			}
			// At time 600000 the cast from time 0 is exactly the window old and has expired. Only
			// four remain, so the new cast fits.
			assertTrue(window.returnByDeath$tryRecordLanguagePressureCast(600_000L, 600_000L, 5), "a cast exactly the window old has expired");
		}
	}

	@Test
	void encourageGivesDiminishingAmountsToTheSameTarget() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			class_3222 target = game.join("Target");
			class_3222 bystander = game.join("Bystander");
			placeEast(target, host, 2);
			placeEast(bystander, host, -2);
			game.run(target, "/add_stress 50");
			game.run(target, "/dmg_reason 50");
			choose(game, 1);
			// Each encouragement of the same target gives 3 less than the last, down to 0 (10, 7,
			// 4, 1, 0). The click on bystander in between does not reset the sequence.
			for (String amount : List.of("10.0", "7.0", "4.0", "1.0", "0.0")) {
				assertEquals(class_1269.field_5812, Game.rightClick(host, target));
				assertEquals("You encouraged them (" + amount + ")", lastActionBar(host));
				assertEquals("You were encouraged: sanity +" + amount + ", stress -" + amount, lastActionBar(target));
				Game.rightClick(host, bystander);
			}
			// The amounts add up to 22, so sanity goes from 50 to 72 and stress from 50 to 28.
			assertEquals(72.0D, sanity(target));
			assertEquals(28.0D, stress(target));
		}
	}

	@Test
	void encouragingAPlayerInBreakdownReleasesThemThroughTheirRollback() throws Exception {
		try (Game game = Game.integrated(dir)) {
			// A player who joins before the BASE snapshot is written is not in it.
			class_3222 host = game.joinHostAndAwaitBase();
			class_3222 target = game.join("Target");
			host.method_6092(new class_1293(class_1294.field_5899, 600, 0));
			game.saveLatest(host);
			choose(game, 1);
			placeEast(target, host, 2);
			game.run(target, "/add_stress 100");
			// Encouraging a target in breakdown releases them and clears field_5899 from the host
			// right away.
			assertEquals(class_1269.field_5812, Game.rightClick(host, target));
			assertEquals("You released them from their breakdown", lastActionBar(host));
			assertEquals("You were released from your breakdown", lastActionBar(target));
			assertFalse(host.method_6059(class_1294.field_5899));
			// The release runs through the target's rollback on the next tick. Afterwards stress
			// reads 1.0 and the breakdown is gone. The host's field_5899 stays cleared even though
			// the latest snapshot had it.
			game.tick(1);
			assertEquals(1.0D, stress(target));
			assertFalse(target.method_6059(ReturnByDeathMod.MENTAL_BREAKDOWN_EFFECT));
			assertFalse(host.method_6059(class_1294.field_5899), "cleared again after the rollback to a snapshot that had it");
		}
	}

	@Test
	void aReleaseStillPendingAtTheStopDoesNotResetStressInTheNextSession() throws Exception {
		try (Game game = Game.dedicated(dir)) {
			class_3222 host = game.joinHostAndAwaitBase();
			class_3222 target = game.join("Target");
			choose(game, 1);
			placeEast(target, host, 2);
			game.run(target, "/add_stress 100");
			// The game closes right after the release, with no tick, so the release is still
			// pending at the stop.
			assertEquals(class_1269.field_5812, Game.rightClick(host, target));
		}
		// In the new session the target is set to 40 and killed. Stress becomes 40 + 1 = 41, not a
		// reset value, so the old release was not carried over.
		try (Game game = Game.dedicated(dir)) {
			game.joinLocal("Host");
			class_3222 target = game.join("Target");
			game.run(target, "/del_stress 100");
			game.run(target, "/add_stress 40");
			Game.kill(target);
			game.tick(1);
			assertEquals(41.0D, stress(target));
		}
	}
}
