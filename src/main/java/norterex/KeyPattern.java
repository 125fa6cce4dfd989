/*
 * Compiles a key pattern string into either a set of literal keys or a full-match regular
 * expression, and matches candidate keys against it. parse walks the characters once through an
 * Escaper. It builds every literal expansion of parenthesised alternatives alongside the regex.
 * '*' and '$n' switch to regex mode, while '(', '|', ')' and a trailing '%n' keep literal mode.
 * match checks the literal set when one exists, and otherwise runs the regex and returns the text
 * captured for each '$n' id.
 */
package norterex;

import static norterex.Preconditions.checkNotNull;
import static norterex.Preconditions.checkState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class KeyPattern {
	
	/**
	 * The set holds the key itself and the source is its escaped form. The group count of 0 lets a
	 * mapping with no groups pass PatternBundle.validate.
	 */
	public static KeyPattern literal(String key) {
		
		var literals = Collections.singleton(key);
		return new KeyPattern(Escaper.escape(key, true), literals, null, null, 0);
	}

	public static KeyPattern parse(String key) throws IOException {

		// Holds every literal expansion built so far. Each closing ')' multiplies this list by the
		// alternatives, so "a(b|c)d" ends as "abd" and "acd".
		List<StringBuilder> keys = new ArrayList<StringBuilder>();

		// Start with a single empty key.
		keys.add(new StringBuilder());

		boolean simple = true;
		var regex = new StringBuilder();
		Set groupIds = null;
		List alternatives = null;
		StringBuilder alternative = null;
		Integer groupCount = null;

		var escaper = Escaper.of(key);

		while (escaper.hasNext()) {

			// A '%n' must be the last thing in the key, so any character read after it fails here
			// on the next pass.
			if (groupCount != null) {
				throw new IOException("Group count (%) must be end of key.");
			}
			char current = escaper.next();

			// Escaped or ordinary characters are literal. Inside parentheses they go to the
			// current alternative, which addAlternative later quotes for the regex. Outside they
			// extend every expansion and are regex-escaped.
			if (escaper.isEscaped() || "\\$*()[]{}|%=".indexOf(current) < 0) {
				if (alternatives != null) {
					checkNotNull(alternative).append(current);
					continue;
				}

				for (var k : keys) {
					k.append(current);
				}
				escapeChar(current, regex);
				continue;
			}

			// Alternatives and group counts still allow literal matching.
			if (current != '(' && current != '|' && current != ')' && current != '%') {
				simple = false;
			}

			switch (current) {

			case '\\':

				regex.append("\\\\");
				break;

			case '*':

				regex.append(".*");
				break;

			case '$':

				var groupId = escaper.readNumber();
				// Each '$n' becomes a greedy named group "n" plus its id, the name match reads
				// back, so id 1 yields (?<n1>.*).
				regex.append("(?<n" + groupId + ">.*)");

				if (groupIds == null) {
					groupIds = new HashSet<Integer>();
				}
				groupIds.add(groupId);
				break;

			case '%':

				groupCount = escaper.readNumber();
				break;

			case '(':

				if (alternatives != null || alternative != null) {
					throw new IOException("Nested '(' are not allowed");
				}

				alternatives = new ArrayList<String>();
				alternative = new StringBuilder();

				regex.append("(");
				break;

			case '|':

				if (alternatives == null || alternative == null) {
					throw new IOException("Missing opening '(' for '|'");
				}

				addAlternative(alternatives, alternative, regex);
				regex.append("|");
				break;

			case ')':

				if (alternatives == null || alternative == null) {
					throw new IOException("Missing opening '(' for ')'");
				}

				addAlternative(alternatives, alternative, regex);
				regex.append(")");

				var oldParts = keys;
				keys = new ArrayList<StringBuilder>();
				for (var key1 : oldParts) {
					for (var alt : alternatives) {
						var newKey = new StringBuilder(key1);
						newKey.append(alt);

						keys.add(newKey);
					}
				}

				alternatives = null;
				alternative = null;

				break;

			default:
				throw new UnsupportedOperationException();
			}

		}
		if (alternatives != null) {
			throw new IOException("Missing closing ')'");
		}
		// '%n' and '$n' are two different ways of describing a mapping's groups, so a pattern may
		// use only one.
		if (groupCount != null && groupIds != null) {
			throw new IOException("Group count (%) can't be combined with variables ($1, ...)");
		}
		Set values;
		if (keys.size() == 1) {
			values = Collections.singleton(keys.get(0).toString());
		} else {
			values = new HashSet<String>();
			for (var realKey : keys) {
				values.add(realKey.toString());
			}
		}
		var regexString = regex.toString();
		// DOTALL lets '*' and '$n' span line breaks. An empty id set still satisfies the
		// constructor, which needs the regex and the group ids to be set together.
		var regex1 = simple ? null : Pattern.compile(regexString, Pattern.DOTALL);
		var groupIds1 = simple ? null : groupIds != null ? groupIds : Collections.emptySet();
		return new KeyPattern(key, simple ? values : null, regex1, groupIds1, groupCount);
	}

	/**
	 * Prefixes regex metacharacters, quotes and '%' with a backslash so the character matches
	 * itself: '.' becomes "\." and 'a' stays as is.
	 */
	public static void escapeChar(char c, StringBuilder buffer) {

		if ("$*+()[]{}\\.^-?|\"'%".indexOf(c) >= 0) {
			buffer.append("\\");
		}
		buffer.append(c);
	}

	private KeyPattern(@NotNull String source, @Nullable Set literals, @Nullable Pattern regex, @Nullable Set groupIds,
			@Nullable Integer groupCount) {

		// Exactly one mode must be set: literals, or a regex together with its group ids. A group
		// count is allowed only when there are no '$n' groups.
		checkState((literals != null) ^ (regex != null && groupIds != null));
		checkState(groupIds == null || groupIds.isEmpty() || groupCount == null);

		this.source = source;
		this.literals = literals;
		this.regex = regex;
		this.groupCount = groupCount;
		this.groupIds = groupIds;
	}

	@Override
	public String toString() {
		return source;
	}

	public String getSource() {
		return source;
	}

	@Nullable
	public Integer getGroupCount() {
		return groupCount;
	}

	/**
	 * The regex must match the whole key, not just part of it. The last branch is not reached
	 * while the constructor's invariant holds.
	 */
	@Nullable
	public MatchResult match(@NotNull String key) {

		if (literals != null) {
			return literals.contains(key) ? MatchResult.EMPTY : null;

		} else if (regex != null) {

			var m = regex.matcher(key);

			if (m.matches()) {

				if (groupIds != null) {
					var groups = new HashMap<Integer, String>();

					for (var groupId : (Set<Integer>) groupIds) {
						groups.put(groupId, m.group("n" + groupId));
					}
					return new MatchResult(groups);

				} else {
					return MatchResult.EMPTY;
				}

			} else {
				return null;
			}

		} else {
			throw new IllegalTimestampException();
		}
	}

	@Nullable
	public Set getLiterals() {
		return literals != null ? Collections.unmodifiableSet(literals) : null;
	}

	@NotNull
	public Set getGroupIds() {
		return groupIds != null ? Collections.unmodifiableSet(groupIds) : Collections.emptySet();
	}

	@Nullable
	private final Set literals;

	@Nullable
	private final Pattern regex;

	@Nullable
	private final Set groupIds;

	@Nullable
	private final Integer groupCount;

	private final String source;

	/**
	 * Rejects a repeated alternative such as "(a|a)". It clears the builder for the next
	 * alternative and quotes the text so the regex matches it literally.
	 */
	private static void addAlternative(List alternatives, StringBuilder alternative, StringBuilder regex)
			throws IOException {
		String alternativeString = alternative.toString();

		if (alternatives.contains(alternativeString)) {
			throw new IOException("Alternative '" + alternativeString + "' listed twice");
		}
		alternatives.add(alternativeString);
		alternative.setLength(0);
		regex.append(Pattern.quote(alternativeString));
	}

}
