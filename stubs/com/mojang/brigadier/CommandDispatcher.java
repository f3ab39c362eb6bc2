// Stand-in for Brigadier's CommandDispatcher: a command tree; execute() walks space-separated words and runs the last node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		String line = input.trim();
		if (line.isEmpty()) {
			throw SimpleCommandExceptionType.error("Unknown or incomplete command");
		}
		// Splitting on runs of whitespace means no token holds a space, while Brigadier reads
		// input with a StringReader and lets quoted or greedy string arguments span spaces.
		String[] tokens = line.split("\\s+");
		Map<String, Object> arguments = new LinkedHashMap<>();
		CommandNode<S> node = root;
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			CommandNode<S> next = node.getChild(token);
			if (!(next instanceof LiteralCommandNode) || !next.canUse(source)) {
				next = null;
				CommandSyntaxException parseError = null;
				for (CommandNode<S> child : node.getChildren()) {
					if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
						try {
							arguments.put(argument.getName(), argument.getType().parse(token));
							next = child;
							break;
						} catch (CommandSyntaxException e) {
							parseError = e;
						}
					}
				}
				if (next == null) {
					if (parseError != null) {
						throw parseError;
					}
					throw SimpleCommandExceptionType.error(i == 0 ? "Unknown or incomplete command: " + token : "Incorrect argument for command: " + token);
				}
			}
			node = next;
		}
		if (node.getCommand() == null) {
			throw SimpleCommandExceptionType.error("Unknown or incomplete command, see below for error: " + line);
		}
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}
}
