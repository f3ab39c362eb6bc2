// Stand-in for Minecraft's MutableText (class_5250): literal or translatable content plus appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class class_5250 implements class_2561 {
	private final String literal;
	private final String translationKey;
	private final Object[] args;
	private final List<class_2561> siblings = new ArrayList<>();

	private class_5250(String literal, String translationKey, Object[] args) {
		this.literal = literal;
		this.translationKey = translationKey;
		this.args = args;
	}

	static class_5250 literal(String string) {
		return new class_5250(string, null, new Object[0]);
	}

	static class_5250 translatable(String key, Object[] args) {
		return new class_5250(null, key, args == null ? new Object[0] : args.clone());
	}

	@Override
	public String getString() {
		StringBuilder sb = new StringBuilder(translationKey == null ? literal : format(class_2477.method_10517().method_4679(translationKey), args));
		for (class_2561 sibling : siblings) {
			sb.append(sibling.getString());
		}
		return sb.toString();
	}

	// Vanilla's TranslatableTextContent rules: %s takes the next argument, %N$s the N-th, %% is a percent sign;
	// Text arguments give their string. Any other conversion (none is used) gives the pattern unformatted.
	static String format(String pattern, Object[] args) {
		Object[] plain = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			plain[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
		}
		StringBuilder sb = new StringBuilder();
		int next = 0;
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c != '%' || i + 1 >= pattern.length()) {
				sb.append(c);
				i++;
				continue;
			}
			int j = i + 1;
			while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
				j++;
			}
			if (pattern.charAt(i + 1) == '%') {
				sb.append('%');
				i += 2;
			} else if (pattern.charAt(i + 1) == 's') {
				// Past the last argument this appends nothing, and so does an out-of-range N in
				// the %N$s case below; vanilla treats an out-of-range index as a translation error
				// and shows the whole pattern unformatted.
				sb.append(next < plain.length ? String.valueOf(plain[next]) : "");
				next++;
				i += 2;
			} else if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
				int index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
				sb.append(index >= 0 && index < plain.length ? String.valueOf(plain[index]) : "");
				i = j + 2;
			} else {
				return pattern;
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		// No style is kept or compared here, while vanilla's equality for MutableText also
		// requires equal styles.
		return o instanceof class_5250 t && Objects.equals(literal, t.literal) && Objects.equals(translationKey, t.translationKey)
				&& Arrays.equals(args, t.args) && siblings.equals(t.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(literal, translationKey, Arrays.hashCode(args), siblings);
	}

	@Override
	public String toString() {
		String content = translationKey == null ? "literal{" + literal + "}" : "translation{key='" + translationKey + "', args=" + Arrays.toString(args) + "}";
		return siblings.isEmpty() ? content : content + siblings;
	}
}
