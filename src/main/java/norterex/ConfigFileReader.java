/*
 * Parses one configuration source into an ordered list of ConfigEntry objects, one per logical
 * line, and follows include directives recursively. load reads logical lines with readLogicalLine,
 * then walks each line's bytes to split off indentation, section headers, key names, values and
 * trailing comments. parseSectionName, parseQuoted, parseKeyName and parseValue advance a shared
 * ByteBuffer, and rewindOne and rewindWhitespace step back so the caller rereads a delimiter. A
 * ParseState flag shared between load and those helpers marks when the rest of a line is comment
 * text. Key lines in include or includeIf sections start a nested reader whose entries are spliced
 * in ahead of the include entry.
 */
package norterex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one source plus the include context it was reached through: parent and condition are
 * handed to every entry it creates, and readOnly is copied into its result and into nested
 * readers.
 */
class ConfigFileReader {
    private final @NotNull
    ConfigSource2 source;
    /**
     * Counts include hops from the top-level reader; each nested include adds one.
     */
    private final int depth;
    private final @Nullable
    ConfigSource2 parent;
    private final @Nullable
    IncludeCondition condition;
    private final boolean readOnly;


    ConfigFileReader(@NotNull ConfigSource2 source, int depth, @Nullable ConfigSource2 parent, @Nullable IncludeCondition condition, boolean readOnly) {
        this.source = source;
        this.depth = depth;
        this.parent = parent;
        this.condition = condition;
        this.readOnly = readOnly;
    }

    /**
     * Returns this source's entries with included entries already inlined, plus whether any
     * include directive was seen. A NoSuchFileException inside the try, such as from opening the
     * stream, yields an empty entry list instead of an error.
     */
    final ParsedConfig load() throws IOException, ConfigException2 {
        // Fail on too many recursions; circular includes?
        if (depth > 128) {
            // A chain of nested includes fails once a reader's depth reaches 129, which also stops
            // an include cycle from recursing without end.
            throw ConfigException2.create(source.getName(), null, "Too many recursions; circular includes in config file(s)?");
        }

        // Declared outside the try so the NoSuchFileException path can report it too.
        boolean anyIncludes = false;


        try (InputStream in = new BufferedInputStream(source.takeStream())) {
            List<ConfigEntry> result = new ArrayList<>();

            // group and subGroup persist across lines: a header sets them and each later key line
            // copies them into its entry until the next header.
            String group = null;
            String subGroup = null;
            boolean isFirstLine = true;

            while (true) {
                // read logical line
                final boolean isFirstLineFin = isFirstLine;

                // Each logical line keeps its newline and any escaped line breaks; an empty array
                // only occurs at end of stream, so a blank line still yields a one-byte line and
                // its own entry.
                byte[] logicalLine = readLogicalLine(in, isFirstLineFin);
                if (logicalLine.length == 0) {
                    return new ParsedConfig(result, anyIncludes, readOnly);
                }


                // An entry is recorded for every logical line, blank and comment-only lines
                // included; the loop below fills in its fields.
                ConfigEntry entry = ConfigEntry.create(logicalLine, parent, condition);

                entry.indent = "";
                result.add(entry);

                ByteBuffer buffer = ByteBuffer.wrap(logicalLine);

                boolean leadingWhitespace = true;
                boolean inSectionHeader = false;

                // Starts false for each line and is set once a ';' or '#' is met here or inside
                // parseKeyName or parseValue; after that every remaining character goes to the
                // comment.
                ParseState state = new ParseState(false);

                while (buffer.hasRemaining()) {
                    char c = (char) buffer.get();

                    // The newline ending a logical line is never written into indent or comment.
                    if (c == '\n') {
                        break;
                    }

                    // Whitespace before the first other character becomes the indent, e.g. two
                    // spaces before 'a = b' give an indent of two spaces.
                    if (leadingWhitespace && !state.get() && Character.isWhitespace(c)) {
                        entry.indent += c;
                        continue;
                    }

                    leadingWhitespace = false;

                    if (c == ';' || c == '#') {
                        state.set(true);
                    }

                    // Whitespace after a section header also becomes comment text, so '[core]  #
                    // x' gives the comment '  # x'.
                    if (state.get() || (Character.isWhitespace(c) && inSectionHeader)) {
                        if (entry.comment == null) {
                            entry.comment = new ByteArrayOutputStream();
                        }

                        entry.comment.write(c);
                        continue;
                    }

                    if (c == '[') {
                        // section header
                        //   [section.subsection "subsection"]
                        //   [section.subsection]
                        //   [section "subsection"]
                        group = parseSectionName(buffer, result.size());

                        // parseSectionName leaves the cursor on either the closing ']' or the
                        // opening quote, so this byte decides whether a quoted subsection follows.
                        char fin = (char) buffer.get();
                        if ('"' == fin) {
                            if (!buffer.hasRemaining()) {
                                throw ConfigException2.create(source.getName(), result.size(), "End of file in quotes");
                            }

                            // Without a closing quote, parseQuoted stops at the end of the buffer
                            // and the check below reports it.
                            subGroup = parseQuoted(buffer, result.size());

                            if (!buffer.hasRemaining()) {
                                throw ConfigException2.create(source.getName(), result.size(), "End of file after quotes");
                            }

                            fin = (char) buffer.get();
                        } else {
                            subGroup = null;
                        }

                        // Only ']' may follow the section name or the closing quote, so '[a "b" ]'
                        // fails here.
                        if (fin != ']') {
                            throw ConfigException2.create(source.getName(), result.size(), "Bad group header");
                        }

                        // Later whitespace on this line counts as comment; a non-whitespace
                        // character that starts no comment is parsed as a key into this same
                        // entry.
                        inSectionHeader = true;

                        entry.section = group;
                        entry.subsection = subGroup;
                    } else {
                        // key value pair
                        entry.comment = null;

                        // Steps back so parseKeyName also reads the first key character consumed
                        // above.
                        rewindOne(buffer, c);

                        entry.section = group;
                        entry.subsection = subGroup;
                        // parseKeyName stops just past '=', or before a comment start or newline.
                        entry.name = parseKeyName(buffer, result.size(), state);

                        // A bare key such as 'flag' followed directly by a newline has no '=' and
                        // gets an empty value.
                        if (entry.name.endsWith("\n")) {
                            // Remove newline from end of key
                            entry.name = entry.name.substring(0, entry.name.length() - 1);
                            entry.value = "";
                        } else {
                            entry.value = parseValue(buffer, result.size(), state);
                        }

                        // The line argument here is result.size(), which counts entries inlined
                        // from earlier includes as well as this source's own lines.
                        anyIncludes |= processInclude(result, source, entry, result.size());
                    }
                }

                // Only the first logical line is checked for a byte order mark.
                isFirstLine = false;
            }
        } catch (NoSuchFileException e) {
            // Non-existent optional config file
            return new ParsedConfig(Collections.emptyList(), anyIncludes, readOnly);
        }
    }

    /**
     * Handles "include.path" and "includeIf.path" entries. Inserts the included entries in front of the given
     * {@link ConfigEntry}.
     *
     * @param result the entries including all include-entries
     * @param src    the currently processed source
     * @param entry  entries being processed (must be one in result, used as reference for include)
     * @param line   the line number
     * @return true if the entry is an include
     */
    private boolean processInclude(@NotNull List<ConfigEntry> result, @NotNull ConfigSource2 src, @NotNull ConfigEntry entry, int line) throws IOException, ConfigException2 {
        if (entry.section == null) {
            //if no section, no include var
            return false;
        }

        //if case-insensitively equals "include" or "includeIf"
        final IncludeCondition c;

        // Plain include entries inherit the condition this reader was created with.
        if (entry.section.equalsIgnoreCase("include")) {
            c = condition;
        } else if (entry.section.equalsIgnoreCase("includeif")) {
            // The source turns an includeIf subsection into a condition; when both it and the
            // inherited condition exist, the nested file applies only if both match.
            final IncludeCondition inner = entry.subsection != null ? src.includeIf(entry.subsection, line) : null;
            c = inner == null ? condition : condition == null ? inner : new IncludeCondition() {
                @Override
                public boolean matches(@NotNull GitDirectory directory) {
                    return condition.matches(directory) && inner.matches(directory);
                }
            };
        } else {
            return false;
        }

        String value = entry.value;
        //add included values next to original entry
        if (entry.name != null && entry.name.equalsIgnoreCase("path") && value != null) {

            // The source may return null, in which case nothing is inserted but the entry still
            // counts as an include.
            final ConfigSource2 inclSrc = src.include(value, line);
            if (inclSrc != null) {
                //include actual config
                final ConfigFileReader f = new ConfigFileReader(inclSrc, depth + 1, src, c, readOnly);
                ParsedConfig parsed = f.load();

                // Inserting at the include entry's index places the included entries before it,
                // while later lines of this source still follow them.
                result.addAll(result.indexOf(entry), parsed.entries);
            }
            return true;
        } else {
            // Any key other than path in these sections is rejected here.
            throw ConfigException2.create(src.getName(), line, "Invalid include in config file: '" + entry + "'");
        }
    }

    /**
     * Collects letters, digits, '.' and '-' after the '['. On ']' it steps back so load reads the
     * ']' itself; on a space or tab it skips further blanks and steps back onto the opening quote.
     * Anything else throws, so '[a b]' fails because no quote follows the blank.
     */
    private String parseSectionName(ByteBuffer buffer, int line) throws ConfigException2 {
        StringBuilder b = new StringBuilder();
        while (true) {
            if (buffer.remaining() == 0) {
                // Reached only when the source's last line has no newline, since a newline inside
                // a header is rejected by the checks below.
                throw unexpectedEof();
            }

            final char ch = (char) buffer.get();
            if (ch == ']') {
                rewindOne(buffer, ch);
                break;
            } else if (ch == ' ' || ch == '\t') {
                // Skip whitespace up to the opening quote of the subsection
                while (true) {
                    if (buffer.remaining() == 0) {
                        throw unexpectedEof();
                    }

                    char ch2 = (char) buffer.get();
                    if ('"' == ch2) {
                        rewindOne(buffer, ch2);
                        break;
                    }

                    if (' ' == ch2 || '\t' == ch2) {
                        continue;
                    }

                    throw ConfigException2.create(source.getName(), line, "Bad section entry '" + b + "'");
                }

                break;
            } else if (Character.isLetterOrDigit(ch) || '.' == ch || '-' == ch) {
                // Ok, part of section name
                b.append(ch);
            } else {
                throw ConfigException2.create(source.getName(), line, "Bad section entry '" + b + "'");
            }
        }

        return b.toString();
    }

    /**
     * Returns with the cursor just past '=', so parseValue starts at the value. Blanks after the
     * name may be followed by '=', or by a comment start or newline, which is put back along with
     * one preceding blank while the comment flag is set. A newline right after the name is
     * appended to the returned name and pushed back, which load uses to detect a key without a
     * value.
     */
    private String parseKeyName(ByteBuffer buffer, int line, ParseState state) throws ConfigException2 {
        StringBuilder name = new StringBuilder();

        while (buffer.remaining() != 0) {
            char fin = (char) buffer.get();

            if (fin == '=') {
                break;
            } else if (fin == ' ' || fin == '\t') {
                // Search '=', a comment or the end of the line
                while (true) {
                    if (buffer.remaining() == 0) {
                        // Blanks after a key at the very end of a source with no final newline
                        // throw here.
                        throw unexpectedEof();
                    }

                    char fin2 = (char) buffer.get();

                    if ('=' == fin2) {
                        break;
                    }

                    if (';' == fin2 || '#' == fin2 || '\n' == fin2) {
                        rewindOne(buffer, fin2);
                        rewindWhitespace(buffer);
                        state.set(true);
                        break;
                    }

                    if (' ' == fin2 || '\t' == fin2) {
                        continue;
                    }

                    throw ConfigException2.create(source.getName(), line, "Bad entry delimiter");
                }

                break;
            } else if (Character.isLetterOrDigit(fin) || fin == '-') {
                // Push to key name
                name.append(fin);
            } else if ('\n' == fin) {
                rewindOne(buffer, fin);
                name.append(fin);
                break;
            } else {
                // Characters such as '_' or '.' are not allowed in key names.
                throw ConfigException2.create(source.getName(), line, "Bad entry name: '" + name + fin + "'");
            }
        }

        return name.toString();
    }

    /**
     * Reads a subsection name after its opening quote up to the closing quote, taking any byte
     * after a backslash literally, so backslash-t yields 't'. write(int) keeps the low eight bits,
     * so the sign-extended values from get() still reproduce the original UTF-8 bytes before
     * decoding.
     */
    private String parseQuoted(ByteBuffer buffer, int line) throws ConfigException2 {
        final ByteArrayOutputStream sub = new ByteArrayOutputStream();
        while (buffer.remaining() != 0) {
            long fin = buffer.get();

            if ('\n' == fin) {
                throw ConfigException2.create(source.getName(), line, "Newline in quotes not allowed");
            }

            if ('\\' == fin) {
                if (!buffer.hasRemaining()) {
                    throw ConfigException2.create(source.getName(), line, "End of file in escape");
                }
                long ch = buffer.get();
                // Any escaped character is taken literally
                sub.write((char) ch);
            } else if ('"' == fin) {
                break;
            } else {
                sub.write((char) fin);
            }
        }

        return sub.toString(StandardCharsets.UTF_8);
    }

    /**
     * Expects cursor/position pointed at first character of value.<br>
     * <p>
     * Leaves cursor/position pointed at the terminating '\n' newline or comment character.
     */
    @Nullable
    private String parseValue(ByteBuffer buffer, int line, ParseState state) throws IOException, ConfigException2 {
        // Leading blanks are dropped; blanks between words wait in subHeadWs and are written only
        // when another non-blank follows, so trailing blanks vanish: ' a  b  ' gives 'a  b'. A
        // quote is not whitespace and flushes pending blanks, which is how '" a "' yields ' a '.
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        ByteArrayOutputStream subHeadWs = null;
        boolean quote = false;
        boolean head = true;

        while (buffer.remaining() != 0) {
            char fin = (char) buffer.get();

            if (fin == '\n') {
                if (quote) {
                    throw ConfigException2.create(source.getName(), line, "Newline in quotes not allowed");
                }

                rewindOne(buffer, fin);
                break;
            } else if (!quote && (fin == ';' || fin == '#')) {
                rewindOne(buffer, fin);
                rewindWhitespace(buffer);
                state.set(true);
                break;
            } else if (Character.isWhitespace(fin)) {
                // Inner whitespace is kept only if more non-whitespace follows
                if (!head) {
                    if (subHeadWs == null) {
                        subHeadWs = new ByteArrayOutputStream();
                    }

                    subHeadWs.write(fin);
                }

                // Trim leading whitespace
                continue;
            }

            head = false;

            // Non-whitespace found

            // Append whitespace
            if (subHeadWs != null) {
                sub.write(subHeadWs.toByteArray());
                subHeadWs = null;
            }

            // Escapes are decoded after the blank handling, so an escaped tab or newline is kept
            // even at the value's start or end.
            if (fin == '\\') {
                if (buffer.remaining() == 0) {
                    throw ConfigException2.create(source.getName(), line, "End of file in escape");
                }

                fin = (char) buffer.get();

                switch (fin) {
                    case '\\':
                        fin = '\\';
                        break;
                    case 't':
                        fin = '\t';
                        break;
                    case 'b':
                        fin = '\b';
                        break;
                    case 'n':
                        fin = '\n';
                        break;
                    case '\r':
                        if (buffer.hasRemaining()) {
                            char ch = (char) buffer.get();
                            if (ch == '\n') {
                                // Remove escaped newline
                                continue;
                            }

                            rewindOne(buffer, ch);
                        }

                        throw ConfigException2.create(source.getName(), line, "Bad escape: " + (Character.isAlphabetic(fin) ? "\\" + fin : toUnicodeEscape(fin)));
                    case '"':
                        fin = '"';
                        break;
                    // Joins the continuation kept by readLogicalLine: 'a' plus a backslash, then
                    // 'b' on the next line, gives 'ab'.
                    case '\n':
                        // Remove escaped newline
                        continue;
                    default:
                        throw ConfigException2.create(source.getName(), line, "Bad escape: " + (Character.isAlphabetic(fin) ? "\\" + fin : toUnicodeEscape(fin)));
                }
            } else if ('"' == fin) {
                // Unescaped quotes are dropped and only toggle quoting, so 'x"y"z' yields 'xyz'.
                quote = !quote;
                continue;
            }

            // write keeps the low eight bits of the char, restoring the original byte of a
            // multi-byte UTF-8 sequence.
            sub.write(fin);
        }

        return sub.size() > 0 ? sub.toString(StandardCharsets.UTF_8) : "";
    }

    /**
     * Carries no line number, unlike the other parse errors.
     */
    private ConfigException2 unexpectedEof() {
        return ConfigException2.create(source.getName(), null, "Unexpected end of config file");
    }

    /**
     * Reads a logical line, handles newline escapes
     */
    private static byte[] readLogicalLine(InputStream in, boolean first) throws IOException {
        // Copies bytes up to and including the first newline not preceded by an odd run of
        // backslashes; a backslash followed by CR keeps the escape pending, so backslash-CR-LF
        // also continues the line. Escape bytes stay in the result for parseValue to remove.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean escape = false;
        for (int ch = in.read(); ch != -1; ch = in.read()) {
            out.write(ch);

            if (ch == '\r' && escape) {
                // do nothing
            } else if (ch == '\n' && !escape) {
                break;
            } else if (ch == '\\') {
                escape = !escape;
            } else {
                escape = false;
            }
        }

        // Drop a leading UTF-8 BOM (EF BB BF)
        byte[] line = out.toByteArray();
        // Checked on the first line only, so the same three bytes later in the source are kept.
        if (first && line.length >= 3 && line[0] == (byte) 0xEF && line[1] == (byte) 0xBB && line[2] == (byte) 0xBF) {
            line = Arrays.copyOfRange(line, 3, line.length);
        }

        return line;
    }

    /**
     * Steps back one byte after asserting through Preconditions that it equals the low eight bits
     * of the character just read.
     */
    private static void rewindOne(ByteBuffer buffer, char ch) {
        byte b = (byte) ch;
        int position = buffer.position() - 1;
        Preconditions.check(buffer.get(position) == b);
        buffer.position(position);
    }

    /**
     * Steps back over at most one whitespace byte, so only one blank before a comment start
     * returns to load; at position zero nothing moves.
     */
    private static void rewindWhitespace(ByteBuffer buffer) {
        final int position = buffer.position() - 1;
        if (position < 0) {
            return;
        }
        if (Character.isWhitespace((char) buffer.get(position))) {
            buffer.position(position);
        }
    }

    private static String toUnicodeEscape(int ch) {
        return String.format("\\u%04x", ch);
    }

}
