// Stand-in for Brigadier's DoubleArgumentType: a double within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
	private final double minimum;
	private final double maximum;

	private DoubleArgumentType(double minimum, double maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static DoubleArgumentType doubleArg(double min) {
		return doubleArg(min, Double.MAX_VALUE);
	}

	public static DoubleArgumentType doubleArg(double min, double max) {
		return new DoubleArgumentType(min, max);
	}

	public static double getDouble(CommandContext<?> context, String name) {
		return context.getArgument(name, Double.class);
	}

	@Override
	public Double parse(String token) throws CommandSyntaxException {
		double value;
		try {
			// This accepts a leading plus sign, which Brigadier's StringReader does not count as
			// part of a number, so '+2' parses here but fails there.
			if (token.isEmpty() || !token.matches("[0-9.+-]+")) {
				throw new NumberFormatException(token);
			}
			value = Double.parseDouble(token);
		} catch (NumberFormatException e) {
			throw SimpleCommandExceptionType.error("Invalid double '" + token + "'");
		}
		if (value < minimum) {
			throw SimpleCommandExceptionType.error("Double must not be less than " + minimum + ", found " + value);
		}
		if (value > maximum) {
			throw SimpleCommandExceptionType.error("Double must not be more than " + maximum + ", found " + value);
		}
		return value;
	}

	@Override
	public String toString() {
		return "double(" + minimum + ", " + maximum + ")";
	}
}
