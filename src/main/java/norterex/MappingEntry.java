/*
 * Parses a mapping value once into two forms that stay in step: a list of literal parts and group
 * numbers for building values, and a regex for reading values back. resolve fills the group
 * numbers from a MatchResult to give a FlaggedValue, and match runs the regex on a finished string
 * to recover the group values. Escaped characters are always literal, and an unescaped '$' starts
 * a group number that the Escaper reads.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value side of a mapping line: text with escapes and variables ($1, ...); a leading '=' sets the flag.
 */
final class MappingEntry {

	@NotNull
	public static MappingEntry of(@NotNull String text) throws IOException {
		// The flag is kept, but the '=' is cut off before escaping, so it is neither value text
		// nor part of the regex.
		final boolean flag = text.startsWith("=");
		final Escaper escaper = Escaper.of(flag ? text.substring(1) : text);
		final StringBuilder literal = new StringBuilder();
		final StringBuilder regex = new StringBuilder();
		final Set<Integer> groups = new LinkedHashSet<>();
		final List<Object> parts = new ArrayList<>();
		while (escaper.hasNext()) {
			final char c = escaper.next();
			// Every character other than an unescaped '$' is literal in both forms. Quoting each
			// character one by one keeps regex metacharacters inert.
			if (c != '$' || escaper.isEscaped()) {
				literal.append(c);
				regex.append(Pattern.quote(String.valueOf(c)));
				continue;
			}
			final int groupId = escaper.readNumber();
			// The literal collected so far is closed off first, so parts alternates String,
			// Integer, String and begins and ends with a string, which may be empty. For example,
			// "a$1b$1" gives ["a", 1, "b", 1, ""].
			parts.add(literal.toString());
			literal.setLength(0);
			parts.add(groupId);
			// The first use of a number becomes a named capture group and later uses become
			// back-references. So "$1-$1" matches "x-x" but not "x-y".
			regex.append(groups.add(groupId) ? "(?<n" + groupId + ">.*)" : "\\k<n" + groupId + ">");
		}
		parts.add(literal.toString());
		// With DOTALL a group can span line breaks.
		return new MappingEntry(text, flag, parts, Collections.unmodifiableSet(groups), Pattern.compile(regex.toString(), Pattern.DOTALL));
	}

	private final String text;
	private final boolean flag;
	private final List<Object> parts;
	private final Set<Integer> groups;
	private final Pattern regex;

	private MappingEntry(String text, boolean flag, List<Object> parts, Set<Integer> groups, Pattern regex) {
		this.text = text;
		this.flag = flag;
		this.parts = parts;
		this.groups = groups;
		this.regex = regex;
	}

	@NotNull
	public String getText() {
		return text;
	}

	@NotNull
	public Set<Integer> getGroups() {
		return groups;
	}

	@Nullable
	public FlaggedValue getFlaggedValue() {
		// Only a value without variables has a fixed value. Resolving it against EMPTY yields its
		// literal text alone.
		return groups.isEmpty() ? resolve(MatchResult.EMPTY) : null;
	}

	@Nullable
	public FlaggedValue resolve(@NotNull MatchResult match) {
		final StringBuilder value = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Integer) {
				final String groupValue = match.get((Integer) part);
				// A group missing from the match makes the whole value unresolvable instead of
				// leaving a gap in it.
				if (groupValue == null) {
					return null;
				}
				value.append(groupValue);
			} else {
				value.append((String) part);
			}
		}
		return new FlaggedValue(value.toString(), flag);
	}

	@Nullable
	public MatchResult match(@NotNull String value) {
		final var m = regex.matcher(value);
		// The whole string must match, not just a substring.
		if (!m.matches()) {
			return null;
		}
		if (groups.isEmpty()) {
			return MatchResult.EMPTY;
		}
		final Map<Integer, String> values = new HashMap<>();
		for (Integer groupId : groups) {
			// Each distinct number is read once by its group name. Because .* is greedy, ambiguous
			// input splits toward the first group: "$1-$2" on "a-b-c" gives 1 = "a-b" and 2 = "c".
			values.put(groupId, m.group("n" + groupId));
		}
		return new MatchResult(values);
	}

	@Override
	public String toString() {
		return text;
	}
}
