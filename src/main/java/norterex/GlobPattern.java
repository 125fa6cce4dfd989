/*
 * Translates a glob into a Java regex once in create and matches paths against it. create walks
 * the pattern character by character, turning escapes, stars, question marks and bracket sets into
 * regex pieces and quoting everything else. Case-insensitive matching recompiles the same regex
 * with case flags on each call. The static helpers prepare pattern text before create: detecting
 * path patterns, stripping a leading slash, swapping separators.
 */
package norterex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;

/**
 * A wildcard pattern as in .gitignore and .gitattributes: '*', '?', '[...]' and '\' escapes; in a path pattern
 * '*' and '?' stop at '/', and a leading "**&#47;", a trailing "/**" and an inner "/**&#47;" span directories.
 * A trailing '/' restricts the pattern to directories.
 */
final class GlobPattern {
    private final Pattern regex;
    private final boolean directoryOnly;

    private GlobPattern(String regex, boolean directoryOnly) {
        // DOTALL lets the .* and .+ pieces match newlines in names.
        this.regex = Pattern.compile(regex, Pattern.DOTALL);
        this.directoryOnly = directoryOnly;
    }

    @NotNull
    public static GlobPattern create(@NotNull String pattern, boolean pathPattern) throws GlobPatternException {
        // A trailing escaped slash is a literal slash, not the directory marker.
        final boolean directoryOnly = pattern.endsWith("/") && !pattern.endsWith("\\/");
        if (directoryOnly) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        final StringBuilder regex = new StringBuilder();
        final int length = pattern.length();
        for (int i = 0; i < length; i++) {
            final char c = pattern.charAt(i);
            if (c == '\\') {
                if (++i == length) {
                    throw new GlobPatternException("Pattern '" + pattern + "' ends with '\\'");
                }
                // The escaped character is quoted, so it matches only itself.
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(i))));
            }
            else if (c == '*') {
                int end = i;
                while (end < length && pattern.charAt(end) == '*') {
                    end++;
                }
                final boolean atStart = i == 0 || pattern.charAt(i - 1) == '/';
                final boolean atEnd = end == length || pattern.charAt(end) == '/';
                // Only exactly two stars bounded by slashes or pattern ends span directories; for
                // example *** or a** become [^/]*.
                if (pathPattern && end - i == 2 && atStart && atEnd) {
                    if (end == length) {
                        regex.append(i == 0 ? ".*" : ".+");
                    }
                    else {
                        regex.append("(?:.*/)?");
                        end++;
                    }
                }
                else {
                    regex.append("[^/]*");
                }
                // Minus one because the loop increments i.
                i = end - 1;
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else if (c == '[') {
                // appendBracket returns the index of the closing bracket.
                i = appendBracket(pattern, i, regex);
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        try {
            return new GlobPattern(regex.toString(), directoryOnly);
        }
        catch (PatternSyntaxException e) {
            throw new GlobPatternException("Pattern '" + pattern + "' is no valid glob: " + e.getDescription());
        }
    }

    /**
     * A slash anywhere but at the end: a/b and /a count, foo/ does not.
     */
    public static boolean isPathPattern(@NotNull String pattern) {
        final int slash = pattern.indexOf('/');
        return slash >= 0 && slash < pattern.length() - 1;
    }

    @NotNull
    public static String toPathPattern(@NotNull String pattern) {
        return pattern.startsWith("/") ? pattern.substring(1) : pattern;
    }

    @NotNull
    public static String withSeparator(@NotNull String pattern, char separator) {
        return separator == '/' ? pattern : pattern.replace('/', separator);
    }

    public boolean matches(@NotNull String path, boolean ignoreCase, boolean isDirectory) {
        if (directoryOnly && !isDirectory) {
            return false;
        }
        return (ignoreCase ? Pattern.compile(regex.pattern(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : regex).matcher(path).matches();
    }

    private static int appendBracket(String pattern, int start, StringBuilder regex) throws GlobPatternException {
        final StringBuilder set = new StringBuilder("[");
        int i = start + 1;
        // A leading ! or ^ negates the set.
        if (i < pattern.length() && (pattern.charAt(i) == '!' || pattern.charAt(i) == '^')) {
            set.append('^');
            i++;
        }
        for (boolean first = true; i < pattern.length(); i++, first = false) {
            char c = pattern.charAt(i);
            // A ] right after the opening bracket or the negation is literal.
            if (c == ']' && !first) {
                regex.append(set).append(']');
                return i;
            }
            if (c == '\\' && i + 1 < pattern.length()) {
                c = pattern.charAt(++i);
            }
            else if (c == '-' && !first && i + 1 < pattern.length() && pattern.charAt(i + 1) != ']') {
                set.append('-');
                continue;
            }
            // Characters special inside a Java class, including the & of &&, are escaped to stay
            // literal.
            if ("\\[]^-&".indexOf(c) >= 0) {
                set.append('\\');
            }
            set.append(c);
        }
        // Running off the end without ] is an error.
        throw new GlobPatternException("Pattern '" + pattern + "' lacks ']'");
    }
}
