/*
 * Static, null-tolerant string helpers: emptiness tests and conversions between null and empty,
 * trimming and stripping, line-break normalisation, splitting, padding, hex and printable
 * renderings, file-name sanitising and URL encoding. Case changes use Locale.ROOT so results do
 * not depend on the user's locale.
 */
package norterex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(@Nullable String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(@Nullable String text) {
        return text == null || text.isBlank();
    }

    @NotNull
    public static String nullToEmpty(@Nullable String text) {
        return text != null ? text : "";
    }

    @Nullable
    public static String nullIfEmpty(@Nullable String text) {
        return isEmpty(text) ? null : text;
    }

    @Nullable
    public static String nullIfBlank(@Nullable String text) {
        return isBlank(text) ? null : text;
    }

    @Nullable
    public static String trimToNull(@Nullable String text) {
        // Trims first, so "  " gives null while " a " gives "a".
        return text != null ? nullIfEmpty(text.trim()) : null;
    }

    /**
     * Trims the text and converts its line breaks to LF; null becomes "".
     */
    @NotNull
    public static String normalize(@Nullable String text) {
        // CRLF is replaced before a lone CR; in the other order, each CRLF would become two LFs.
        return text != null ? text.replace("\r\n", "\n").replace('\r', '\n').trim() : "";
    }

    @Nullable
    public static String toLowerCase(@Nullable String text) {
        return text != null ? text.toLowerCase(Locale.ROOT) : null;
    }

    @NotNull
    public static String toHex(@NotNull byte[] data, boolean upperCase) {
        final String hex = HexFormat.of().formatHex(data);
        return upperCase ? hex.toUpperCase(Locale.ROOT) : hex;
    }

    @NotNull
    public static String strip(@NotNull String text, @NotNull String chars, boolean leading, boolean trailing) {
        int begin = 0;
        int end = text.length();
        // The trailing loop stops at begin, so a text made only of strip characters gives "", e.g.
        // strip("xx", "x", true, true).
        while (leading && begin < end && chars.indexOf(text.charAt(begin)) >= 0) {
            begin++;
        }
        while (trailing && end > begin && chars.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(begin, end);
    }

    @NotNull
    public static String removeSuffix(@NotNull String text, @NotNull String suffix) {
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }

    @NotNull
    public static String withTrailing(@NotNull String text, char c) {
        // An empty text gets the character added, e.g. withTrailing("", '/') is "/".
        return !text.isEmpty() && text.charAt(text.length() - 1) == c ? text : text + c;
    }

    @NotNull
    public static String prefix(@NotNull String text, int start, int maxLength) {
        // The long sum avoids int overflow when maxLength is Integer.MAX_VALUE; a start beyond the
        // length still makes substring throw.
        return text.substring(start, (int) Math.min(text.length(), (long) start + maxLength));
    }

    @NotNull
    public static String pad(@NotNull String text, int length, char c) {
        final StringBuilder builder = new StringBuilder(text);
        // Pads only at the end and never shortens: a text already at least length long comes back
        // unchanged.
        while (builder.length() < length) {
            builder.append(c);
        }
        return builder.toString();
    }

    public static int indexOfAny(@NotNull String text, @NotNull String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean consistsOf(@NotNull String text, @NotNull String chars) {
        // An empty text yields true, since allMatch holds on an empty stream.
        return text.chars().allMatch(c -> chars.indexOf(c) >= 0);
    }

    /**
     * Splits at each of the separator characters; empty parts are dropped unless includeEmpty.
     */
    @NotNull
    public static List<String> split(@NotNull String text, @NotNull String separators, boolean includeEmpty) {
        final List<String> parts = new ArrayList<>();
        int begin = 0;
        // Letting i reach text.length() treats the end as a final separator, so the last part is
        // emitted. For example, "a,,b" split at "," gives [a, b], or [a, "", b] with includeEmpty.
        // An empty text gives [] or [""].
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || separators.indexOf(text.charAt(i)) >= 0) {
                if (includeEmpty || i > begin) {
                    parts.add(text.substring(begin, i));
                }
                begin = i + 1;
            }
        }
        return parts;
    }

    @NotNull
    public static List<String> lines(@NotNull String text, boolean includeEmpty) {
        final List<String> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so a text ending in a line break yields a final
        // empty line when empty lines are included.
        for (String line : text.split("\r\n|\r|\n", -1)) {
            if (includeEmpty || !line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Replaces the characters that are not allowed in a file name.
     */
    @NotNull
    public static String sanitize(@NotNull String name) {
        final StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // Control characters and each character of the reserved list become an underscore; the
            // result is then trimmed, so a name of only spaces becomes "".
            builder.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return builder.toString().trim();
    }

    @NotNull
    public static String toPrintable(@NotNull byte[] data, boolean escapeLineBreaks) {
        final StringBuilder builder = new StringBuilder(data.length);
        for (byte b : data) {
            final int c = b & 0xff;
            // Printable ASCII passes through. Every other byte, e.g. 0x0a, becomes backslash, x
            // and two hex digits, unless it is CR or LF and escapeLineBreaks is false.
            if (c >= ' ' && c < 0x7f || !escapeLineBreaks && (c == '\n' || c == '\r')) {
                builder.append((char) c);
            } else {
                builder.append(String.format("\\x%02x", c));
            }
        }
        return builder.toString();
    }

    @NotNull
    public static String urlEncode(@NotNull String text) {
        // Encodes in form style, so a space becomes '+', not %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Reverses the obfuscation of embedded values: each character was shifted by (index % 10) - 5.
     */
    @NotNull
    public static String decode(@NotNull String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Index 0 raises a character by 5, index 5 leaves it as it is and index 9 lowers it by
            // 4; the pattern repeats every ten characters.
            chars[i] = (char) (chars[i] - (i % 10 - 5));
        }
        return new String(chars);
    }
}
