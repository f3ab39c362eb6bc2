/*
 * Checks that in an integrated game with only the local host joined, /add_stress 10 returns 0 and
 * the host's last message says the stress system is off.
 */
package com.example.returnbydeath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
	@TempDir
	Path dir;

	@Test
	void typedCommandInSinglePlayerAnswersThatStressIsOff() {
		try (Game game = Game.integrated(dir)) {
			class_3222 player = game.joinLocal("Host");
			assertEquals(0, game.run(player, "/add_stress 10"));
			assertEquals("The stress system is off in single player", Game.lastMessage(player));
		}
	}
}
