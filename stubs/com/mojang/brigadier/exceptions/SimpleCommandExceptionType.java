// Stand-in for Brigadier's SimpleCommandExceptionType: a command error with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType implements CommandExceptionType {
	private final Message message;

	public SimpleCommandExceptionType(Message message) {
		this.message = message;
	}

	public CommandSyntaxException create() {
		return new CommandSyntaxException(this, message);
	}

	/**
	 * Brigadier has no such static method; this one wraps the text in a LiteralMessage and creates
	 * the exception.
	 */
	public static CommandSyntaxException error(String message) {
		return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
	}

	@Override
	public String toString() {
		return message.getString();
	}
}
