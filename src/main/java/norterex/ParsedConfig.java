/*
 * Entries are kept in file order. A header entry has a section and no name, a key entry has both,
 * and entries read from an include carry includedBy and may carry an includeIf condition. Every
 * query filters through isValue, so headers alone never count and a null scope drops all
 * conditional keys. The static with-methods copy the list, change only entries without includedBy,
 * and return a new modifiable instance. serialize writes each read entry's original bytes and
 * formats only new entries.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entries of one config file, with the entries of its includes in place, and the queries on them.
 * Changes give a new instance; {@link #serialize} writes the file's own lines back unchanged where they were not changed.
 * Section and key names compare case-insensitively, subsections case-sensitively (a legacy "[section.sub]" is lower-cased).
 * Entries of an "includeIf" count only if its condition matches the given repository.
 */
final class ParsedConfig {
    /**
     * The state of a config that was not read yet.
     */
    static final ParsedConfig EMPTY = new ParsedConfig(Collections.emptyList(), false, false);

    final List<ConfigEntry> entries;
    private final boolean anyIncludes;
    private final boolean readOnly;

    ParsedConfig(@NotNull List<ConfigEntry> entries, boolean anyIncludes, boolean readOnly) {
        // Wrapped read-only; each with-method copies it into a new list before changing anything.
        this.entries = Collections.unmodifiableList(entries);
        this.anyIncludes = anyIncludes;
        this.readOnly = readOnly;
    }

    @NotNull
    static ParsedConfig parse(@NotNull ConfigSource2 source, boolean readOnly) throws IOException, ConfigException2 {
        return new ConfigFileReader(source, 0, null, null, readOnly).load();
    }

    boolean isEmpty() {
        // An identity check: a parsed file that has no entries is still not empty by this test.
        return this == EMPTY;
    }

    boolean hasSection(@NotNull String section, @Nullable GitDirectory scope) {
        for (ConfigEntry entry : entries) {
            // Only key entries pass isValue, so a "[core]" header with no keys under it gives
            // false.
            if (isValue(entry, scope) && sectionOf(entry).equalsIgnoreCase(section)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    Set<String> getSubsections(@NotNull String section, @Nullable GitDirectory scope) {
        Set<String> result = new LinkedHashSet<>();
        for (ConfigEntry entry : entries) {
            // The LinkedHashSet keeps the order of first appearance and drops repeats; a legacy
            // name comes back lower-cased.
            if (isValue(entry, scope) && sectionOf(entry).equalsIgnoreCase(section) && subsectionOf(entry) != null) {
                result.add(subsectionOf(entry));
            }
        }
        return result;
    }

    boolean hasSubsection(@NotNull String section, @Nullable String subsection, @Nullable GitDirectory scope) {
        for (ConfigEntry entry : entries) {
            // A null subsection matches only entries that have no subsection, through
            // Objects.equals.
            if (isValue(entry, scope) && isIn(entry, section, subsection)) {
                return true;
            }
        }
        return false;
    }

    boolean hasEntry(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable GitDirectory scope) {
        return findEntry(section, subsection, name, scope) != null;
    }

    @Nullable
    ConfigEntry findEntry(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable GitDirectory scope) {
        ConfigEntry found = null;
        for (ConfigEntry entry : entries) {
            if (isValue(entry, scope) && isIn(entry, section, subsection) && entry.name.equalsIgnoreCase(name)) {
                // The loop goes on after a match, so the last entry wins: "a = 1" followed by "a =
                // 2" gives the entry with 2.
                found = entry;
            }
        }
        return found;
    }

    @NotNull
    List<ConfigEntry> findEntries(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable GitDirectory scope) {
        List<ConfigEntry> result = new ArrayList<>();
        for (ConfigEntry entry : entries) {
            if (isValue(entry, scope) && isIn(entry, section, subsection) && entry.name.equalsIgnoreCase(name)) {
                result.add(entry);
            }
        }
        return result;
    }

    void forEach(@Nullable GitDirectory scope, @NotNull EntryConsumer consumer) {
        for (ConfigEntry entry : entries) {
            if (isValue(entry, scope)) {
                // A legacy header is split here, so "[Foo.Bar]" reaches the consumer as section
                // "Foo" and subsection "bar".
                consumer.accept(sectionOf(entry), subsectionOf(entry), entry.name, entry.value);
            }
        }
    }

    boolean contentEquals(@NotNull ParsedConfig other) {
        // Compares the effective keys in order, leaving out conditional ones: section and name are
        // lower-cased, and formatting and entries without a section are ignored.
        return values(this).equals(values(other));
    }

    @NotNull
    static ParsedConfig withValue(@NotNull ParsedConfig config, @NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull String value) {
        return withValues(config, section, subsection, name, Collections.singletonList(value));
    }

    /**
     * Replaces all values of the key in the file itself by the given ones, at the place of the first; new keys go to the
     * end of the section's last block, or into a new section at the end.
     */
    @NotNull
    static ParsedConfig withValues(@NotNull ParsedConfig config, @NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull List<String> values) {
        // Throws IllegalStateException before touching anything if the config is read-only.
        checkModifiable(config);
        List<ConfigEntry> result = new ArrayList<>(config.entries);
        int insertAt = -1;
        for (int i = 0; i < result.size(); ) {
            ConfigEntry entry = result.get(i);
            // Only the file's own keys are removed; included values stay and still count in
            // queries. insertAt keeps the first removed index, which later removals cannot shift.
            if (entry.includedBy == null && entry.name != null && isIn(entry, section, subsection) && entry.name.equalsIgnoreCase(name)) {
                result.remove(i);
                insertAt = insertAt < 0 ? i : insertAt;
            } else {
                i++;
            }
        }
        // No values means delete: the keys are gone, but the section's header stays.
        if (values.isEmpty()) {
            return new ParsedConfig(result, config.anyIncludes, false);
        }
        if (insertAt < 0) {
            for (int i = 0; i < result.size(); i++) {
                ConfigEntry entry = result.get(i);
                // The last header or key of the section in the file wins, so new keys go right
                // after the section's last block.
                if (entry.includedBy == null && entry.section != null && isIn(entry, section, subsection)) {
                    insertAt = i + 1;
                }
            }
        }
        if (insertAt < 0) {
            // The section has no block in the file, so a header is appended and the values follow
            // it.
            ConfigEntry header = ConfigEntry.create(null, null, null);
            header.section = section;
            header.subsection = subsection;
            result.add(header);
            insertAt = result.size();
        }
        for (String value : values) {
            ConfigEntry entry = ConfigEntry.create(null, null, null);
            entry.section = section;
            entry.subsection = subsection;
            entry.name = name;
            entry.value = value;
            // The post-increment keeps the given order: values [x, y] at index 3 land at 3 and 4.
            result.add(insertAt++, entry);
        }
        return new ParsedConfig(result, config.anyIncludes, false);
    }

    /**
     * Removes the section's headers and keys from the file itself.
     */
    @NotNull
    static ParsedConfig withoutSection(@NotNull ParsedConfig config, @NotNull String section, @Nullable String subsection) {
        checkModifiable(config);
        List<ConfigEntry> result = new ArrayList<>(config.entries);
        // Removes both headers and keys of exactly that section and subsection; entries from
        // includes and entries without a section are kept.
        result.removeIf(entry -> entry.includedBy == null && entry.section != null && isIn(entry, section, subsection));
        return new ParsedConfig(result, config.anyIncludes, false);
    }

    /**
     * @return the content of the file itself: unchanged lines as read, changed ones formatted as git does
     */
    @NotNull
    static byte[] serialize(@NotNull ParsedConfig config) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean atLineStart = true;
        for (ConfigEntry entry : config.entries) {
            // Included entries sit in the list among the file's own entries, but they belong to
            // other files, so they are not written here.
            if (config.anyIncludes && entry.includedBy != null) {
                continue;
            }
            // A read entry keeps the bytes it was read from, newline included if there was one; an
            // entry made by a with-method has none, so it is formatted.
            byte[] line = entry.line != null ? entry.line : format(entry).getBytes(StandardCharsets.UTF_8);
            if (!atLineStart) {
                // A read line without a final newline, such as the last line of a file, gets one
                // before the next entry is written.
                out.write('\n');
            }
            out.writeBytes(line);
            atLineStart = line.length == 0 || line[line.length - 1] == '\n';
        }
        return out.toByteArray();
    }

    @FunctionalInterface
    interface EntryConsumer {
        void accept(@NotNull String section, @Nullable String subsection, @NotNull String name, @Nullable String value);
    }

    private static void checkModifiable(ParsedConfig config) {
        if (config.readOnly) {
            throw new IllegalStateException("The config is read-only");
        }
    }

    private static boolean isValue(ConfigEntry entry, @Nullable GitDirectory scope) {
        // A conditional entry counts only with a non-null scope that its condition matches.
        return entry.name != null && entry.section != null
                && (entry.condition == null || scope != null && entry.condition.matches(scope));
    }

    private static boolean isIn(ConfigEntry entry, String section, @Nullable String subsection) {
        return entry.section != null && sectionOf(entry).equalsIgnoreCase(section) && Objects.equals(subsectionOf(entry), subsection);
    }

    @NotNull
    private static String sectionOf(ConfigEntry entry) {
        // A dot splits the section only when there is no quoted subsection: section
        // "remote.origin" gives "remote".
        int dot = entry.subsection == null ? entry.section.indexOf('.') : -1;
        return dot < 0 ? entry.section : entry.section.substring(0, dot);
    }

    @Nullable
    private static String subsectionOf(ConfigEntry entry) {
        if (entry.subsection != null) {
            return entry.subsection;
        }
        int dot = entry.section.indexOf('.');
        // Legacy subsections are lower-cased, while quoted ones keep their case, so
        // "[remote.Origin]" gives "origin".
        return dot < 0 ? null : entry.section.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static List<List<String>> values(ParsedConfig config) {
        List<List<String>> result = new ArrayList<>();
        // A null scope leaves conditional keys out; subsection and value are compared exactly as
        // they are.
        config.forEach(null, (section, subsection, name, value) -> result.add(Arrays.asList(section.toLowerCase(Locale.ROOT), subsection, name.toLowerCase(Locale.ROOT), value)));
        return result;
    }

    private static String format(ConfigEntry entry) {
        if (entry.name == null) {
            // A header is written as [section "sub"], and as [section] when there is no
            // subsection.
            return "[" + entry.section + (entry.subsection != null ? " \"" + escape(entry.subsection, false) + "\"" : "") + "]\n";
        }
        return "\t" + entry.name + " = " + escape(entry.value, true) + "\n";
    }

    private static String escape(String text, boolean isValue) {
        // A value is wrapped in quotes when it starts or ends with whitespace or holds ';' or '#':
        // " a" becomes "\" a\"". Subsection names never get these quotes, because format adds its
        // own.
        boolean quote = isValue && !text.isEmpty()
                && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))
                || text.indexOf(';') >= 0 || text.indexOf('#') >= 0);
        StringBuilder b = new StringBuilder(quote ? "\"" : "");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\' -> b.append("\\\\");
                case '"' -> b.append("\\\"");
                // Values escape newline, tab and backspace, while subsection names keep them raw;
                // backslash and double quote are escaped in both.
                case '\n' -> b.append(isValue ? "\\n" : "\n");
                case '\t' -> b.append(isValue ? "\\t" : "\t");
                case '\b' -> b.append(isValue ? "\\b" : "\b");
                default -> b.append(c);
            }
        }
        return b.append(quote ? "\"" : "").toString();
    }
}
