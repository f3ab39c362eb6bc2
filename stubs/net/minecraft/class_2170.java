// Stand-in for Minecraft's CommandManager (class_2170): the server's Brigadier dispatcher and the node builders.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

	/**
	 * environment is ignored; vanilla registers some commands only for dedicated or integrated
	 * servers.
	 */
	public class_2170(class_5364 environment) {
		// the one vanilla command of the stand-in: /kill kills the player who runs it
		this.dispatcher.register(method_9247("kill").requires(source -> source.method_9259(2)).executes(context -> {
			class_3222 player = context.getSource().method_9207();
			player.method_5643(player.method_48923().outOfWorld(), Float.MAX_VALUE);
			context.getSource().method_9226(() -> class_2561.method_43470("Killed " + player.method_5477().getString()), true);
			return 1;
		}));
	}

	public CommandDispatcher<class_2168> method_9235() {
		return this.dispatcher;
	}

	// execute: runs one command line (a leading "/" is dropped); errors go to the source
	public int method_44252(class_2168 source, String command) {
		String line = command.startsWith("/") ? command.substring(1) : command;
		try {
			return this.dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.method_9213(class_2561.method_30163(e.getMessage()));
			return 0;
		} catch (RuntimeException e) {
			source.method_9213(class_2561.method_30163("An unexpected error occurred trying to execute that command: " + e));
			return 0;
		}
	}

	public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
		return LiteralArgumentBuilder.literal(literal);
	}

	public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	public enum class_5364 {
		field_25420, // DEDICATED
		field_25421 // INTEGRATED
	}
}
