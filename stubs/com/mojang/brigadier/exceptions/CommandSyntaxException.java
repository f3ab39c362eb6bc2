// Stand-in for Brigadier's CommandSyntaxException: a checked command error carrying a Message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(CommandExceptionType type, Message message) {
		// Type is ignored.
		super(message.getString(), null, false, false);
	}
}
