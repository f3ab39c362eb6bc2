package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
	@TempDir
	Path dir;

	@Test
	void modStartsWithMixinsEntrypointsAndCommands() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinLocal("Host");

			PlayerStressData data = (PlayerStressData) player;
			data.returnByDeath$setStress(42.0D);
			class_3222 reloaded = game.join("Other");
			((PlayerStressData) reloaded).returnByDeath$setStress(0.0D);
			reloaded.method_5651(player.method_5647(new class_2487()));
			assertEquals(42.0D, ((PlayerStressData) reloaded).returnByDeath$getStress());

			for (String effect : List.of("witch_fragrance", "witch_fragrance_lure", "witch_fragrance_power",
					"witch_fragrance_resistance", "witch_fragrance_speed", "mental_breakdown")) {
				assertNotNull(class_7923.field_41174.method_10223(new class_2960(ReturnByDeathMod.MOD_ID, effect)), effect);
			}
			assertSame(ReturnByDeathMod.RELOAD_SOUND_EVENT, class_7923.field_41172.method_10223(ReturnByDeathMod.RELOAD_SOUND_ID));
			for (String command : List.of("save_load", "load_save", "clear_majo", "dmg_reason", "heal_reason", "add_stress", "del_stress")) {
				assertNotNull(game.server.getCommandDispatcher().getRoot().getChild(command), command);
			}
		}
	}

	@Test
	void typedCommandInSinglePlayerAnswersThatStressIsOff() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinLocal("Host");
			assertEquals(0, game.run(player, "/add_stress 10"));
			assertEquals("The stress system is off in single player", Game.lastMessage(player));
		}
	}
}
