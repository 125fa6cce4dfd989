/*
 * Escaping puts a backslash before each special char, and keys have a wider special set than
 * values. An instance reads text with a cursor. next returns one char, taking a backslash pair as
 * the escaped char and recording that in isEscaped. readNumber consumes a run of digits from the
 * current position.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Backslash escapes of the i18n mapping files: escapes text and reads escaped text char by char.
 */
final class Escaper {
	private static final String KEY_SPECIALS = "\\$*()[]{}|%=";
	private static final String VALUE_SPECIALS = "\\$=";

	private final String text;
	private int position;
	private boolean escaped;

	private Escaper(@NotNull String text) {
		this.text = text;
	}

	@NotNull
	public static String escape(@NotNull String text, boolean key) {
		final String specials = key ? KEY_SPECIALS : VALUE_SPECIALS;
		final StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (specials.indexOf(c) >= 0) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}

	@NotNull
	public static Escaper of(@NotNull String text) {
		return new Escaper(text);
	}

	public boolean hasNext() {
		return position < text.length();
	}

	public char next() {
		char c = text.charAt(position++);
		// A backslash as the last char is returned as itself, with escaped false.
		escaped = c == '\\' && position < text.length();
		if (escaped) {
			c = text.charAt(position++);
		}
		return c;
	}

	public boolean isEscaped() {
		return escaped;
	}

	/**
	 * Throws IOException when no digit is at the current position; at 12a it returns 12 and stops
	 * before a.
	 */
	public int readNumber() throws IOException {
		final int start = position;
		while (position < text.length() && Character.isDigit(text.charAt(position))) {
			position++;
		}
		if (start == position) {
			throw new IOException("Number expected at position " + start + " of '" + text + "'");
		}
		return Integer.parseInt(text.substring(start, position));
	}
}
