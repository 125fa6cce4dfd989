/*
 * Holds key patterns with their mapping entries, reads them from a line-based UTF-8 text file and
 * writes them back. put indexes each pattern by its source text and by every literal expansion.
 * Regex patterns are also indexed under the dotted prefix in front of their first wildcard. Lookup
 * tries an exact literal first, optionally resolving its groups against a scope mapping, then the
 * regex patterns under the key's prefix, then those under the empty prefix. Loading keeps ':'
 * lines in a separate bundle whose matches rewrite the values of ordinary entries, and records
 * per-key layout and '!=' comments so saving can reproduce them.
 */
package norterex;

import static norterex.Preconditions.checkNotNull;
import static norterex.Preconditions.checkState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PatternBundle {

	public static PatternBundle create() {
		return new PatternBundle();
	}

	public static PatternBundle load(Path path) throws IOException {

		try (InputStream in = Files.newInputStream(path)) {
			return load(in);
		}
	}

	@NotNull
	public static PatternBundle load(InputStream in) throws IOException {
		return (PatternBundle) parseStream(in, false, true).first;
	}

	public static void save(@NotNull Path path, @NotNull PatternBundle bundle, @Nullable String header)
			throws IOException {

		save(path, bundle, header, bundle.lineInfos);
	}

	public static void save(@NotNull Path path, @NotNull PatternBundle bundle, @Nullable String header,
			@NotNull Map info) throws IOException {

		var values = new HashMap<String, String>();

		for (var key : bundle.patternsByKey.keySet()) {

			var keyPattern = bundle.patternsByKey.get(key);
			values.put(key, bundle.valuesByPattern.get(keyPattern).getText());
		}
		write(path, values, info, header, bundle.orderedEntries);
	}

	public static void write(@NotNull Path path, @NotNull Map values, @NotNull Map info, @Nullable String header,
			@Nullable List orderedEntries) throws IOException {

		try (var writer = new PrintWriter(FileUtil.openWriter(path))) {

			if (header != null) {
				for (var line : Strings.lines(header, false)) {
					writer.print("# ");
					writer.print(line);
					writer.println();
				}
			}

			// The ':' override lines come first, in file order, followed by one blank line.
			if (orderedEntries != null && orderedEntries.size() > 0) {

				for (var patternValue : (List<Pair>) orderedEntries) {
					writer.println(":" + ((KeyPattern) patternValue.first).getSource() + "="
							+ ((MappingEntry) patternValue.second).getText());
				}
				writer.println();
			}

			for (var key : (List<String>) sortKeys(values.keySet())) {

				var value = (String) values.get(key);
				var keyInfo = (LineInfo) info.get(key);

				boolean split;
				if (keyInfo != null) {
					split = keyInfo.split;

				} else {
					// With no recorded layout, a key is split only when it has at least five
					// spaces (six space-separated parts) and a non-empty value. "a b c d e f"
					// qualifies; "a b c" does not.
					split = key.split(" ", 6).length >= 6 && value.length() > 0;
				}

				int keyLength;
				// A split entry is written as the key plus "=\" and then the value on a line
				// starting with one space, which is the form parseStream joins back together.
				if (split) {
					writer.println(key + "=\\");
					writer.println(" " + value);
					keyLength = 1;

				} else {
					writer.println(key + "=" + value);
					keyLength = key.length() - 1;
				}

				// The '!=' comment follows the entry directly, where parseStream attaches it to
				// that key. Any padding before '!=' is lost on reading, because the text after '#'
				// is trimmed.
				var comment = keyInfo != null ? keyInfo.comment : null;
				if (comment != null) {
					writer.println("#" + Strings.pad("", keyLength - 1, ' ') + "!=" + comment);
				}
			}
		}
	}

	/**
	 * A missing file leaves values untouched. Otherwise the file is validated and each key's
	 * source is copied with its mapping text.
	 */
	public static void loadInto(Path path, Map values) throws IOException {

		if (!Files.exists(path)) {
			return;
		}

		var patternBundle = PatternBundle.load(path);

		validate(patternBundle);

		for (var key : (Set<String>) patternBundle.getKeys()) {

			var keyPattern = patternBundle.getPattern(key);
			values.put(key, patternBundle.getValue(keyPattern).getText());
		}
	}

	public static void validate(PatternBundle patternBundle) throws IOException {

		for (var keyPattern : patternBundle.valuesByPattern.keySet()) {

			var groupCount = keyPattern.getGroupCount();
			var mappingEntry = patternBundle.getValue(keyPattern);

			// A pattern fits its mapping when its '%n' count equals the number of mapping groups,
			// or when its '$n' ids equal the mapping's groups. A pattern with $1 and $2 needs
			// groups {1, 2}, and one with neither needs none.
			boolean matches = groupCount != null && groupCount == mappingEntry.getGroups().size();
			matches |= keyPattern.getGroupIds().equals(mappingEntry.getGroups());

			if (!matches) {
				throw new IOException(
						"Pattern '" + keyPattern + "' groups does not match mapping '" + mappingEntry + "' groups");
			}
		}
	}

	public static List sortKeys(Set keys) {

		// Keys starting with '*' sort after all others; the rest are compared by their sortKey.
		return Lists.sorted(keys, (Comparator<String>) (first, second) -> {
			int value = Boolean.compare(first.startsWith("*"), second.startsWith("*"));

			if (value != 0) {
				return value;
			} else {
				return sortKey(first).compareTo(sortKey(second));
			}
		});
	}

	private PatternBundle() {

	}

	/**
	 * For a regex pattern such as "a.b.$1" the prefix is "a.b". A prefix with alternatives, such
	 * as "a.(b|c).$1", is registered under both "a.b" and "a.c". Putting the same pattern object
	 * again makes valuesByPattern return the old entry, so only the value is replaced and no
	 * prefix list receives the pattern twice.
	 */
	public void put(KeyPattern keyPattern, MappingEntry mappingPattern) {

		patternsByKey.put(keyPattern.getSource(), keyPattern);
		var oldPattern = valuesByPattern.put(keyPattern, mappingPattern);

		var literals = keyPattern.getLiterals();
		if (literals != null) {
			for (var literal : (Set<String>) literals) {
				literalValues.put(literal, mappingPattern);
			}

		} else if (oldPattern == null) {

			String prefixesString;
			var keyString = prefixOf(keyPattern.getSource());

			try {
				var literals2 = KeyPattern.parse(keyString).getLiterals();
				prefixesString = keyString;

				if (literals2 != null) {
					for (var prefixString : (Set<String>) literals2) {

						// Register under every literal form of the prefix.
						var prefix = checkNotNull(prefixList(prefixString, true));
						prefix.add(keyPattern);
					}
				} else {
					// Prefix has no literal forms; register it as written.
					var prefix = checkNotNull(prefixList(prefixesString, true));
					prefix.add(keyPattern);
				}

			} catch (IOException ex) {
				throw new IllegalTimestampException(ex);
			}
		}
	}

	@Nullable
	public FlaggedValue find(@NotNull String key) {

		return findWithContext(key, null, null);
	}

	/**
	 * If the literal step returns null, including a literal with groups but no scope, the regex
	 * lookup runs.
	 */
	@Nullable
	public FlaggedValue findWithContext(@NotNull String key, @Nullable MappingEntry keyScopeMapping,
			@Nullable String secondKeyPart) {

		FlaggedValue value;
		value = lookupWithContext(key, keyScopeMapping, secondKeyPart);

		if (value != null) {
			return value;
		}
		return lookup(key);
	}

	@Nullable
	public MappingEntry getLiteral(String key) {
		return literalValues.get(key);
	}

	public Set getKeys() {
		return Collections.unmodifiableSet(patternsByKey.keySet());
	}

	public KeyPattern getPattern(@NotNull String key) {
		return patternsByKey.get(key);
	}

	public MappingEntry getValue(@NotNull KeyPattern keyPattern) {
		return valuesByPattern.get(keyPattern);
	}

	/**
	 * Reads only literalValues. An entry with groups is resolved from matching secondKeyPart
	 * against keyScopeMapping, so both must be given.
	 */
	@Nullable
	private FlaggedValue lookupWithContext(@NotNull String key, @Nullable MappingEntry keyScopeMapping,
			@Nullable String secondKeyPart) {

		var mappingEntry = literalValues.get(key);

		if (mappingEntry == null) {

			// Without existing mapping we default to regular resolution.
			return null;

		} else if (mappingEntry.getGroups().isEmpty()) {

			// If nothing needs to be resolved we can deliver the value directly.
			return checkNotNull(mappingEntry.getFlaggedValue());

			// Check if mapping variable(s) do match the scope mapping.
		} else if (keyScopeMapping != null && secondKeyPart != null) {

			var matchResult = keyScopeMapping.match(secondKeyPart);

			if (matchResult == null) {
				return null;

			} else {
				// Deliver value resolved with variables in key scope mapping.
				return mappingEntry.resolve(matchResult);
			}
		} else {
			return null;
		}
	}

	/**
	 * "a.b.foo" first searches the list stored under "a.b". The empty prefix holds patterns whose
	 * source begins with a non-name character, such as "*.x".
	 */
	@Nullable
	private FlaggedValue lookup(@NotNull String key) {

		var prefixString = prefixOf(key);
		var prefixList = prefixList(prefixString, false);

		FlaggedValue value;

		if (prefixList != null) {
			// Try to find a matching complex key with same prefix.
			value = matchFirst(key, prefixList);

			if (value != null) {
				return value;
			}
		}

		// Try to find a matching complex key w/o prefix but which might contain
		// wildcards (.) in the first part.

		prefixList = prefixList("", false);
		return prefixList != null ? matchFirst(key, prefixList) : null;
	}

	/**
	 * Patterns are tried in the order put added them. The first one that matches decides: its
	 * resolve result is returned, even if null, and later patterns are not tried.
	 */
	@Nullable
	private FlaggedValue matchFirst(@NotNull String key, @NotNull List complexKeys) {

		for (var complexKeyPattern : (List<KeyPattern>) complexKeys) {

			// Check if the current dotted key can be matched completly
			var match = complexKeyPattern.match(key);

			if (match != null) {
				var mappingPattern = valuesByPattern.get(complexKeyPattern);

				// Check if the value can be resolved completly
				return mappingPattern.resolve(match);
			}
		}
		return null;
	}

	@Nullable
	private List prefixList(@NotNull String prefix, boolean forceCreate) {

		var prefixList = patternsByPrefix.get(prefix);

		if (prefixList == null && forceCreate) {

			prefixList = new ArrayList<KeyPattern>();
			patternsByPrefix.put(prefix, prefixList);
		}
		return prefixList;
	}

	/**
	 * Returns the ordinary bundle paired with its own lineInfos map. includeBlank keeps entries
	 * with empty values; includePlusMinus records each kept key's split flag.
	 */
	@NotNull
	private static Pair parseStream(InputStream in, boolean includeBlank, boolean includePlusMinus)
			throws IOException {

		try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {

			var pb1 = new PatternBundle();
			var pb2 = new PatternBundle();
			var infoMap = pb2.lineInfos;

			String line;
			var concat = (StringBuilder) null;

			var lastKey = (String) null;
			var lastInfo = (LineInfo) null;
			var splitLine = false;

			while ((line = reader.readLine()) != null) {

				line = Strings.strip(line, " \t", false, true);
				if (line.isEmpty()) {
					continue;
				}

				if (line.startsWith("#")) {

					line = line.substring(1).trim();

					// A '!=' comment attaches only while lastKey is set, that is right after an
					// ordinary entry, and it keeps that entry's split flag.
					if (line.startsWith("!=") && lastKey != null && lastInfo != null) {

						var comment = line.substring("!=".length());
						infoMap.put(lastKey, new LineInfo(lastInfo.split, comment));
					}
					// Any comment line resets the last key.
					lastKey = null;
					continue;
				}

				// While a split entry is being joined, each continuation line must start with a
				// space, and exactly one space is removed. A key line ending in "=\" followed by "
				// v" joins to the key followed by "=v".
				if (concat != null) {
					if (!line.startsWith(" ")) {
						throw new IOException("Invalid split line '" + line + "'");
					}
					line = line.substring(1);
				}

				if (line.endsWith("\\")) {

					if (concat == null) {
						concat = new StringBuilder();
					}
					concat.append(line, 0, line.length() - 1);

					splitLine = true;
					continue;

				} else if (concat != null) {

					concat.append(line);
					line = concat.toString();
					concat = null;
				}

				var colonLine = false;

				if (line.startsWith(":")) {

					line = line.substring(1);

					colonLine = true;
				}

				var pair = parseLine(line);
				var mappingPattern = (MappingEntry) pair.second;

				// ':' lines feed pb1, which serves only the override pass below, and are kept in
				// file order for write. They never receive layout info or comments.
				if (colonLine) {
					pb1.put((KeyPattern) pair.first, mappingPattern);
					pb2.orderedEntries.add(pair);
					lastKey = null;

				} else if (includeBlank || mappingPattern.getText().length() > 0) {
					pb2.put((KeyPattern) pair.first, mappingPattern);
					lastKey = ((KeyPattern) pair.first).getSource();
				}

				if (includePlusMinus && lastKey != null) {
					lastInfo = new LineInfo(splitLine, null);
					infoMap.put(lastKey, lastInfo);
				}

				splitLine = false;
			}

			// Each ordinary key is looked up among the ':' patterns. A hit replaces its value with
			// the resolved text, prefixed by '=' when flagged. These puts reuse existing keys, so
			// they only replace map values, which HashMap does not count as a structural change
			// during this iteration.
			for (var key : pb2.patternsByKey.keySet()) {

				var flaggedValue = pb1.find(key);
				if (flaggedValue != null) {
					pb2.put(pb2.patternsByKey.get(key),
							MappingEntry.of((flaggedValue.flag ? "=" : "") + flaggedValue.value));
				}
			}
			return new Pair(pb2, infoMap);
		}
	}

	/**
	 * Replaces the first parenthesised group that has at least two options with "ZZZ" followed by
	 * those options, dropping the brackets. So "a.(x|y).b" becomes "a.ZZZx|y.b", while "(x)"
	 * leaves the key unchanged.
	 */
	private static String sortKey(String key) {

		int leftIndex = key.indexOf("(");
		int rightIndex = key.indexOf(")");

		if (leftIndex >= 0 && rightIndex >= 0 && leftIndex < rightIndex) {

			var alternatives = key.substring(leftIndex + 1, rightIndex);
			var options = alternatives.split("\\|");

			if (options.length <= 1) {
				return key;
			}
			var max = options[0];

			for (var s : options) {
				if (max.compareTo(s) < 0) {
					max = s;
				}
			}
			// Keys with alternatives sort behind plain keys with the same start
			return key.substring(0, leftIndex) + "ZZZ" + alternatives + key.substring(rightIndex + 1);
		}
		return key;
	}

	/**
	 * Scans until a character that is not a letter, digit, '.', '(', ')' or '|'. "a.b.$1" gives
	 * "a.b", "a.(b.c).d" gives "a.(b.c)", and "*.x" gives "". Nested or unbalanced brackets fail
	 * checkState.
	 */
	@NotNull
	private static String prefixOf(@NotNull String key) {
		var bracketStarted = false;
		var lastDotIndex = -1;

		// Find start of last segment of complex key
		for (int i = 0; i < key.length(); i++) {

			char c = key.charAt(i);

			if (c == '.') {
				if (!bracketStarted) {
					lastDotIndex = i;
				}

			} else if (c == '(') {
				checkState(!bracketStarted);
				bracketStarted = true;

			} else if (c == ')') {
				checkState(bracketStarted);
				bracketStarted = false;

			} else if (c == '|') {
				checkState(bracketStarted);

			} else if (Character.isLetterOrDigit(c)) {
				// OK
			} else {
				break;
			}
		}

		if (lastDotIndex < 0) {
			return "";

		} else {
			// Everything before the last dot outside of brackets.
			return key.substring(0, lastDotIndex);
		}
	}

	/**
	 * Splits at the first '=' not preceded by a backslash. Backslash pairs stay in the key, so
	 * KeyPattern.parse still sees them as escapes, and a lone trailing backslash is rejected.
	 * "a\=b = c" yields the key "a\=b" and the value "c".
	 */
	private static Pair parseLine(String line) throws IOException {

		int pos = 0;
		var key = new StringBuilder();

		int equalIndex = -1;

		while (pos < line.length()) {

			var c = line.charAt(pos);

			if (c == '\\') {
				if (pos >= line.length() - 1) {
					throw new IOException("Invalid line '" + line + "'");

				} else {
					key.append(c);
					pos++;
					key.append(line.charAt(pos));
				}
			} else if (c == '=') {
				equalIndex = pos;
				break;

			} else {
				key.append(c);
			}
			pos++;
		}

		if (equalIndex < 0) {
			throw new IOException("Invalid line '" + line + "'");
		}

		try {
			return new Pair(KeyPattern.parse(key.toString().trim()),
					MappingEntry.of(line.substring(equalIndex + 1).trim()));

		} catch (IOException ex) {
			throw new IOException("Invalid line '" + line + "': " + ex.getMessage());
		}
	}

	/**
	 * Holds the ':' entries in file order; write puts them ahead of the sorted entries.
	 */
	private final List<Pair> orderedEntries = new ArrayList<Pair>();
	private final Map<String, LineInfo> lineInfos = new HashMap<String, LineInfo>();

	/**
	 * Maps each literal expansion of a literal pattern to its entry; a later put of the same form
	 * wins.
	 */
	private final Map<String, MappingEntry> literalValues = new HashMap<String, MappingEntry>();
	private final Map<String, KeyPattern> patternsByKey = new HashMap<String, KeyPattern>();
	/**
	 * Groups regex patterns by their prefixOf result, keeping each list in put order.
	 */
	private final Map<String, List<KeyPattern>> patternsByPrefix = new HashMap<String, List<KeyPattern>>();
	private final Map<KeyPattern, MappingEntry> valuesByPattern = new HashMap<KeyPattern, MappingEntry>();
}
