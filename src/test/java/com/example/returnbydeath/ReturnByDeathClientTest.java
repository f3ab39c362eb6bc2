/*
 * Checks the mod's HUD, overlay and client-side effects by rendering the shared Game.CLIENT and
 * inspecting the draws recorded in a frame. Each test joins one or two players on an integrated
 * server and changes state through commands or ReturnByDeathMod calls. It then ticks, renders and
 * filters frame.drawn by texture namespace, path, draw kind, size or pose. CLIENT is static, so
 * the freeze and breakdown tests release their held key and the F1 check resets its option in
 * finally blocks. The helpers at the end pick the gauge, sanity row, overlay label and flash out
 * of a frame.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import net.minecraft.class_1269;
import net.minecraft.class_1291;
import net.minecraft.class_1934;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_332.Drawn;
import net.minecraft.class_4050;
import net.minecraft.class_437;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_742;
import net.minecraft.class_744;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReturnByDeathClientTest {
	/**
	 * Key codes for CLIENT.pressKey and releaseKey: SOCIAL_KEY opens the social-choice overlay,
	 * FORWARD_KEY gives the movement input the freeze and breakdown tests read.
	 */
	private static final int SOCIAL_KEY = 341;
	private static final int FORWARD_KEY = 87;

	@TempDir
	Path dir;

	// The window is 854x480 at GUI scale 2: 427x240, hotbar left edge 122, gauge 50 units at x 122-50-10, y 240-50-23.
	@Test
	void stressGaugeDrawsSilhouetteEasedGreenFillRedLineAndArrow() {
		// Stress 50 is half the 50-unit gauge, 25 rows of fill, which the await below waits for.
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			// A frame is rendered before stress is raised, so the fill measured after the tick
			// eases from an already drawn gauge.
			Game.CLIENT.render(1.0F);
			game.run(host, "/add_stress 50");
			game.tick(1);
			// One tick after the change the fill is still under 20 of the 25 rows, so it is not
			// drawn straight at the synced value.
			assertTrue(fillRows(Game.CLIENT.render(1.0F)) < 20.0F, "the fill eases toward the synced value");
			// Renders without ticking until the fill is within half a row of 25, so the easing
			// advances between renders alone.
			game.await(() -> Math.abs(fillRows(Game.CLIENT.render(1.0F)) - 25.0F) < 0.5F, false);
			class_332 frame = Game.CLIENT.render(1.0F);

			List<Drawn> gauge = modTextures(frame, "textures/gui/stress");
			Drawn silhouette = gauge.get(0);
			assertEquals(List.of("stress_men", 62, 167, 50, 50, 0xFFFFFFFF), List.of(name(silhouette), silhouette.x(), silhouette.y(),
					silhouette.width(), silhouette.height(), silhouette.color()));
			Drawn fill = gauge.get(1);
			// The fill is checked by its bottom edge, y + height = 217 = 167 + 50, the gauge's
			// bottom, since its top moves with the stress.
			assertEquals(List.of("stress_men", 62, 217, 0xFF063A19), List.of(name(fill), fill.x(), fill.y() + fill.height(), fill.color()));
			// The red line and arrow are the last two gauge draws, after the silhouette and the
			// fill.
			Drawn redLine = gauge.get(gauge.size() - 2);
			assertEquals(List.of("stress_red_line", 62, 167, 50, 0xFFFFFFFF), List.of(name(redLine), redLine.x(), redLine.y(), redLine.width(), redLine.color()));
			Drawn arrow = gauge.get(gauge.size() - 1);
			assertEquals("stress_yellow_arrow", name(arrow));
			// At half stress the arrow stands at the top of the arc: centre (62 + 24.95, 167 + 25.25 - 22.4), pivot (24, 23.5).
			assertEquals(62.95F, arrow.screenPos().x, 1.0F);
			assertEquals(146.35F, arrow.screenPos().y, 1.0F);
			assertTrue(gauge.stream().allMatch(Drawn::blend));
		}
	}

	@Test
	void sanityRowHasHalfIconsAboveHealthAndArmorRows() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			// The command with 67 is what gives the sanity of 33 checked below; one tick lets it
			// reach the client.
			game.run(host, "/dmg_reason 67");
			game.tick(1);
			Game.CLIENT.field_1724.method_5996(class_5134.field_23724).method_6192(4.0D);
			List<Drawn> drawn = Game.CLIENT.render(1.0F).drawn;

			List<Drawn> sanity = modTextures(drawn, "textures/gui/sanity");
			// Sanity 33 is 7 halves: three full icons, one half, and the empty frame under each of the 10.
			assertEquals("0:empty 0:full 8:empty 8:full 16:empty 16:full 24:empty 24:half 32:empty 40:empty 48:empty 56:empty 64:empty 72:empty",
					sanity.stream().map(d -> (d.x() - 122) + ":" + name(d).substring(7)).collect(Collectors.joining(" ")));
			// vanillaTop is the smallest y of any icons.png draw, the highest vanilla row; every
			// sanity icon must sit 10 pixels above it.
			int vanillaTop = drawn.stream().filter(d -> d.texture().method_12832().equals("textures/gui/icons.png")).mapToInt(Drawn::y).min().orElseThrow();
			assertTrue(sanity.stream().allMatch(d -> d.y() == vanillaTop - 10));
			// Draw order: the first sanity icon's index must be greater than the last icons.png
			// draw's index.
			assertTrue(drawn.indexOf(sanity.get(0)) > drawn.stream().filter(d -> d.texture().method_12832().equals("textures/gui/icons.png"))
					.mapToInt(drawn::indexOf).max().orElseThrow(), "drawn after the vanilla status bars");
		}
	}

	@Test
	void hudAndSocialChoiceAreHiddenWhenTheyShouldBe() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			game.tick(1);
			// The key is pressed in single player too, so the check also covers the overlay's
			// labels, which modDrawn counts.
			Game.CLIENT.pressKey(SOCIAL_KEY);
			game.tick(1);
			assertEquals(List.of(), modDrawn(Game.CLIENT.render(1.0F)), "single player: the stress system is off");
			Game.CLIENT.releaseKey(SOCIAL_KEY);

			// With a second player the gauge and sanity row both appear, named by texture name up
			// to the first underscore.
			game.join("Other");
			game.tick(1);
			assertEquals(Set.of("stress", "sanity"), modParts(Game.CLIENT.render(1.0F)));
			// field_1842 is set for the F1 check and reset in finally, since CLIENT carries it
			// into every later render and test.
			Game.CLIENT.field_1690.field_1842 = true;
			try {
				assertEquals(List.of(), modDrawn(Game.CLIENT.render(1.0F)), "F1");
			} finally {
				Game.CLIENT.field_1690.field_1842 = false;
			}
			// In the two modes the test labels creative and spectator, only the stress gauge is
			// drawn.
			host.method_7336(class_1934.field_9220);
			assertEquals(Set.of("stress"), modParts(Game.CLIENT.render(1.0F)), "creative");
			host.method_7336(class_1934.field_9219);
			assertEquals(Set.of("stress"), modParts(Game.CLIENT.render(1.0F)), "spectator");
		}
	}

	@Test
	void socialChoiceKeyPicksByMouseAndTheServerUsesItOnTheNextRightClick() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			// Index 1 of the player list is Other, the player twoPlayers joins after the host.
			class_3222 other = game.server.method_3760().method_14571().get(1);
			// y 400 is where the mouse starts for both presses; the steps below are measured from
			// it.
			Game.CLIENT.field_1729.setPosition(0.0D, 400.0D);
			Game.CLIENT.pressKey(SOCIAL_KEY);
			game.tick(1);
			assertNotNull(selectedLabel(Game.CLIENT.render(1.0F)));
			// Opening any screen while the key is held must close the overlay; this empty
			// anonymous class_437 subclass is enough.
			Game.CLIENT.method_1507(new class_437(class_2561.method_43470("Inventory")) { });
			game.tick(1);
			assertNull(selectedLabel(Game.CLIENT.render(1.0F)), "a screen closes the overlay");
			Game.CLIENT.method_1507(null);
			Game.CLIENT.releaseKey(SOCIAL_KEY);
			game.tick(2);
			// Closed by the screen, releasing the key sends no choice, so the right click answers
			// field_5811 rather than the field_5812 seen at the end.
			assertEquals(class_1269.field_5811, Game.rightClick(host, other), "closed by a screen: nothing sent");

			Game.CLIENT.pressKey(SOCIAL_KEY);
			game.tick(1);
			// Up 300 clamps the bias at -96; down 104 reaches +8, still inside the dead zone; one more pixel picks ENCOURAGE.
			for (double[] step : new double[][] {{100.0D, 0}, {204.0D, 0}, {205.0D, 1}}) {
				Game.CLIENT.field_1729.setPosition(0.0D, step[0]);
				game.tick(1);
				// While the bias stays within the dead zone the label reads Pressure; past it,
				// Encourage.
				assertEquals(step[1] == 0 ? "Pressure" : "Encourage", selectedLabel(Game.CLIENT.render(1.0F)));
			}
			Game.CLIENT.releaseKey(SOCIAL_KEY);
			// Two ticks after release let the choice reach the server before the right click uses
			// it.
			game.tick(2);
			assertNull(selectedLabel(Game.CLIENT.render(1.0F)));
			assertEquals(class_1269.field_5812, Game.rightClick(host, other));
			assertTrue(Game.lastMessage(host).startsWith("You encouraged them"), Game.lastMessage(host));
		}
	}

	// Each frame's alpha must fit the flash's age, known within the tick that received the packet and the render.
	@Test
	void rollbackFlashIsSolidThenFadesAndEndsAfter280Ms() throws InterruptedException {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			game.tick(1);
			// The flash is started on the server player, and its packet reaches the client within
			// the next tick, timed between before and after.
			ReturnByDeathMod.playRollbackFlash(host);
			long before = System.nanoTime();
			game.tick(1);
			long after = System.nanoTime();
			// Solid lasts 98 ms: a first frame later than that (a stalled machine) cannot see it.
			boolean firstFrameEarly = true;
			Set<String> seen = new TreeSet<>();
			// Renders every 10 ms: the first pass always runs, and the loop then continues as long
			// as a flash is drawn.
			for (Drawn flash = null; seen.isEmpty() || flash != null; Thread.sleep(10)) {
				long renderStart = System.nanoTime();
				// Only the first render can clear this flag, by starting 98 ms or more after
				// before; later frames leave it as it is.
				firstFrameEarly &= !seen.isEmpty() || renderStart - before < 98_000_000L;
				flash = flash(Game.CLIENT.render(1.0F));
				long renderEnd = System.nanoTime();
				int alpha = flash == null ? 0 : flash.color() >>> 24;
				// The flash's age lies between renderStart - after and renderEnd - before. Alpha
				// falls with age, so the drawn alpha must lie between flashAlpha of the older
				// bound and of the younger, give or take 1.
				assertTrue(alpha >= flashAlpha(renderEnd - before) - 1 && alpha <= flashAlpha(renderStart - after) + 1, "alpha " + alpha);
				// The colour bits below alpha must be zero at every alpha, so the fill is always
				// black.
				assertEquals(0, flash == null ? 0 : flash.color() & 0xFFFFFF);
				seen.add(alpha == 255 ? "solid" : alpha > 0 ? "fading" : "gone");
			}
			// A first frame after the solid 98 ms may never see 255, so solid is required only
			// when that frame came early.
			assertEquals(firstFrameEarly ? Set.of("fading", "gone", "solid") : Set.of("fading", "gone"), seen);
		}
	}

	/**
	 * Full 255 while progress is at most 0.35, the first 98 ms, then a straight fall to 0 at 280
	 * ms. For example 189 ms gives progress 0.675, (0.675 - 0.35) / 0.65 = 0.5, so alpha is (int)
	 * 127.5 = 127.
	 */
	private static int flashAlpha(long ageNanos) {
		double progress = ageNanos / 280.0E6;
		return progress >= 1.0D ? 0 : progress <= 0.35D ? 255 : (int) (255 * (1.0D - (progress - 0.35D) / 0.65D));
	}

	@Test
	void freezeClearsMovementForItsTicksAndAShorterOneDoesNotCutIt() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = game.joinLocal("Host");
			game.tick(1);
			Game.CLIENT.pressKey(FORWARD_KEY);
			try {
				// A 10-tick freeze while the key is held: after one tick field_3905 already reads
				// 0 despite the pressed key.
				ReturnByDeathMod.freezeInput(host, 10);
				game.tick(1);
				class_744 input = Game.CLIENT.field_1724.field_3913;
				assertEquals(0.0F, input.field_3905);
				// KeyboardInput.tick as the player's movement tick calls it: cleared when it returns.
				input.method_3129(false, 0.0F);
				assertEquals(0.0F, input.field_3905);

				// Given one tick into the ten, this 2-tick freeze would end after tick 3. The
				// asserts show the longer one still holds through tick 10 and releases at tick 11.
				ReturnByDeathMod.freezeInput(host, 2);
				game.tick(9);
				assertEquals(0.0F, input.field_3905, "still frozen at the 10th tick");
				game.tick(1);
				assertEquals(1.0F, input.field_3905);
			} finally {
				// Released in finally because CLIENT is shared with every later test, which would
				// otherwise start with the key down.
				Game.CLIENT.releaseKey(FORWARD_KEY);
			}
		}
	}

	@Test
	void deathVisualResetClearsDeathStateAndRevivesOnlyTheLocalPlayer() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			class_3222 other = game.server.method_3760().method_14571().get(1);
			// A second client player is built from Other's profile and added to the client world,
			// so the reset can be seen on a player that is not local.
			class_742 otherOnClient = new class_742(Game.CLIENT.field_1687, other.method_7334());
			otherOnClient.method_5838(other.method_5628());
			Game.CLIENT.field_1687.addEntity(otherOnClient);
			class_746 local = Game.CLIENT.field_1724;
			// Both players get the same state: method_6033(0), field_6213 12, field_6235 7 and
			// pose field_18082.
			for (class_742 player : List.of(local, otherOnClient)) {
				player.method_6033(0.0F);
				player.field_6213 = 12;
				player.field_6235 = 7;
				player.method_18380(class_4050.field_18082);
			}
			ReturnByDeathMod.resetDeathVisual(host);
			ReturnByDeathMod.resetDeathVisual(other);
			game.tick(1);
			// Both have the two counters cleared and the pose back to field_18076, but only the
			// local player's method_6032 returns to 1.0; Other's stays 0.
			assertEquals(List.of(0, 0, class_4050.field_18076, 1.0F), List.of(local.field_6213, local.field_6235, local.method_18376(), local.method_6032()));
			assertEquals(List.of(0, 0, class_4050.field_18076, 0.0F),
					List.of(otherOnClient.field_6213, otherOnClient.field_6235, otherOnClient.method_18376(), otherOnClient.method_6032()));
		}
	}

	@Test
	void heldMovementKeysKeepTheBreakdownWalkOff() {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			class_3222 other = game.server.method_3760().method_14571().get(1);
			// Other is placed 10 blocks along x from the host with the same y and z.
			other.method_5808(host.method_23317() + 10.0D, host.method_23318(), host.method_23321(), 0.0F, 0.0F);
			Game.CLIENT.pressKey(FORWARD_KEY);
			try {
				game.tick(12);
				// /add_stress 100 sets off the breakdown walk named in the test; x is read right
				// after it.
				game.run(host, "/add_stress 100");
				double x = host.method_23317();
				// Longer than the server's 10-tick timeout: only the resend every 5 ticks keeps the walk off.
				game.tick(30);
				assertEquals(x, host.method_23317(), 1.0E-9);
				Game.CLIENT.releaseKey(FORWARD_KEY);
				// Three ticks after the key is released the host must have moved more than 0.1 in
				// x.
				game.tick(3);
				assertTrue(host.method_23317() > x + 0.1D, "the walk resumes once the keys are released");
			} finally {
				Game.CLIENT.releaseKey(FORWARD_KEY);
			}
		}
	}

	// Every key the code builds translates, the sound is registered, and it, the drawn textures and effect icons ship.
	@Test
	void resourcesCoverEveryKeyTheCodeBuilds() throws Exception {
		try (Game game = Game.integrated(dir)) {
			class_3222 host = twoPlayers(game);
			game.run(host, "/dmg_reason 67");
			game.tick(1);
			Set<String> keys = new TreeSet<>();
			// Keys gathered: each ServerMessages.Key, both strings of each binding whose
			// method_1431 contains MOD_ID, and each mod effect's key. Each mod damage type adds
			// two death message keys, and the reload sound its subtitle.
			for (ServerMessages.Key key : ServerMessages.Key.values()) {
				keys.add(key.translationKey());
			}
			for (class_304 binding : Game.CLIENT.field_1690.field_1839) {
				if (binding.method_1431().contains(ReturnByDeathMod.MOD_ID)) {
					keys.add(binding.method_1431());
					keys.add(binding.method_1423());
				}
			}
			int effects = 0;
			for (class_1291 effect : class_7923.field_41174) {
				class_2960 id = class_7923.field_41174.method_10221(effect);
				if (id.method_12836().equals(ReturnByDeathMod.MOD_ID)) {
					keys.add(effect.method_5567());
					// Each mod effect must also ship a texture named after its registry path under
					// textures/mob_effect.
					assertResource("assets/" + id.method_12836() + "/textures/mob_effect/" + id.method_12832() + ".png");
					effects++;
				}
			}
			int damageTypes = 0;
			// Keeps the entries of the field_42534 registry in the mod's namespace; each adds the
			// plain and the .player death message key.
			for (Map.Entry<class_5321<class_8110>, class_8110> type : host.method_51469().method_30349().method_30530(class_7924.field_42534).method_29722()) {
				if (type.getKey().method_29177().method_12836().equals(ReturnByDeathMod.MOD_ID)) {
					keys.add("death.attack." + type.getValue().msgId());
					keys.add("death.attack." + type.getValue().msgId() + ".player");
					damageTypes++;
				}
			}
			JsonObject sounds;
			try (InputStreamReader in = new InputStreamReader(resource("assets/return-by-death/sounds.json"), StandardCharsets.UTF_8)) {
				sounds = JsonParser.parseReader(in).getAsJsonObject();
			}
			// The event registered under RELOAD_SOUND_ID must be the mod's own object, and each
			// file its sounds.json entry lists must exist as an .ogg.
			assertSame(ReturnByDeathMod.RELOAD_SOUND_EVENT, class_7923.field_41172.method_10223(ReturnByDeathMod.RELOAD_SOUND_ID));
			JsonObject reload = sounds.getAsJsonObject(ReturnByDeathMod.RELOAD_SOUND_ID.method_12832());
			keys.add(reload.get("subtitle").getAsString());
			for (var sound : reload.getAsJsonArray("sounds")) {
				class_2960 id = new class_2960(sound.getAsString());
				assertResource("assets/" + id.method_12836() + "/sounds/" + id.method_12832() + ".ogg");
			}
			// 6 effects, 2 damage types and 41 distinct keys; the set drops duplicates, so a key
			// shared by two sources counts once.
			assertEquals(List.of(6, 2, 41), List.of(effects, damageTypes, keys.size()));
			// Lists every key the language has no translation for; an empty list means all of them
			// translate.
			assertEquals(List.of(), keys.stream().filter(key -> !class_2477.method_10517().method_4678(key)).toList());

			// The textures drawn in one frame with two players and lowered sanity: six distinct
			// paths, each of which must be on the classpath.
			Set<String> textures = modTextures(Game.CLIENT.render(1.0F).drawn, "textures/gui/").stream().map(d -> d.texture().method_12832()).collect(Collectors.toSet());
			assertEquals(6, textures.size(), textures.toString());
			for (String texture : textures) {
				assertResource("assets/" + ReturnByDeathMod.MOD_ID + "/" + texture);
			}
		}
	}

	/**
	 * Joins Host, then Other, and ticks once; a second player is what turns the stress system on,
	 * as the single-player checks show.
	 */
	private static class_3222 twoPlayers(Game game) {
		class_3222 host = game.joinLocal("Host");
		game.join("Other");
		game.tick(1);
		return host;
	}

	/**
	 * Fails the test when the classpath has no such resource; the caller owns the returned stream
	 * and must close it.
	 */
	private static java.io.InputStream resource(String path) {
		java.io.InputStream in = ReturnByDeathClientTest.class.getClassLoader().getResourceAsStream(path);
		assertNotNull(in, path);
		return in;
	}

	private static void assertResource(String path) throws java.io.IOException {
		resource(path).close();
	}

	/**
	 * Keeps draws whose texture namespace is MOD_ID and path starts with pathPrefix; draws with a
	 * null texture are dropped before either check.
	 */
	private static List<Drawn> modTextures(List<Drawn> drawn, String pathPrefix) {
		return drawn.stream().filter(d -> d.texture() != null && d.texture().method_12836().equals(ReturnByDeathMod.MOD_ID)
				&& d.texture().method_12832().startsWith(pathPrefix)).toList();
	}

	private static List<Drawn> modTextures(class_332 frame, String pathPrefix) {
		return modTextures(frame.drawn, pathPrefix);
	}

	// The mod's textures and the overlay's labels.
	private static List<Drawn> modDrawn(class_332 frame) {
		// Any TEXT draw counts, whatever drew it, plus any draw with a mod texture; the empty
		// prefix matches every mod path.
		return frame.drawn.stream().filter(d -> d.kind() == class_332.Kind.TEXT || !modTextures(List.of(d), "").isEmpty()).toList();
	}

	private static Set<String> modParts(class_332 frame) {
		// Part names run up to the first underscore, so stress_men and stress_red_line both give
		// stress.
		return modTextures(frame, "textures/gui/").stream().map(d -> name(d).split("_")[0]).collect(Collectors.toSet());
	}

	private static String name(Drawn drawn) {
		String path = drawn.texture().method_12832();
		// The path after its last slash without the last four characters; a path ending in
		// stress_men.png gives stress_men.
		return path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
	}

	// Rows of green fill: whole opaque rows plus the alpha of the partial row.
	private static float fillRows(class_332 frame) {
		// Fill draws are told from the silhouette by a colour other than 0xFFFFFFFF. Each adds
		// height times shader alpha, so 24 opaque rows and one row at alpha 0.6 give 24.6.
		return (float) modTextures(frame, "textures/gui/stress_men").stream().filter(d -> d.color() != 0xFFFFFFFF)
				.mapToDouble(d -> d.height() * d.shaderColor()[3]).sum();
	}

	// The overlay draws the chosen option's label at the larger scale.
	private static String selectedLabel(class_332 frame) {
		// Of all text draws, the one with the largest pose m00 is taken; with no text at all the
		// result is null, which the tests read as the overlay being closed.
		return frame.drawn.stream().filter(d -> d.kind() == class_332.Kind.TEXT).max(Comparator.comparingDouble(d -> d.pose().m00()))
				.map(Drawn::text).orElse(null);
	}

	private static Drawn flash(class_332 frame) {
		// The first FILL from 0, 0 covering the whole 427x240 scaled screen; null when no such
		// fill was drawn.
		return frame.drawn.stream().filter(d -> d.kind() == class_332.Kind.FILL && d.x() == 0 && d.y() == 0 && d.width() == 427 && d.height() == 240)
				.findFirst().orElse(null);
	}
}
