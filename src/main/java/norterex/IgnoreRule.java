/*
 * Turns one ignore-file line into a glob rule and tests paths against it. parse returns null for a
 * line that yields no rule. A rule whose pattern is a path pattern matches against the whole path;
 * any other rule matches only the last path segment.
 */
package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One line of a .gitignore, info/exclude or sparse-checkout file.
 */
final class IgnoreRule {
    private final GlobPattern pattern;
    private final boolean negated;
    private final boolean pathPattern;

    private IgnoreRule(GlobPattern pattern, boolean negated, boolean pathPattern) {
        this.pattern = pattern;
        this.negated = negated;
        this.pathPattern = pathPattern;
    }

    @Nullable
    public static IgnoreRule parse(@NotNull String line, boolean ignoreCase) throws RepoException {
        int end = line.length();
        // Strips trailing spaces unless a backslash escapes them. "a.txt  " becomes "a.txt". "a\ "
        // keeps its space because the character before that space is a backslash.
        while (end > 0 && line.charAt(end - 1) == ' ' && (end < 2 || line.charAt(end - 2) != '\\')) {
            end--;
        }
        String pattern = line.substring(0, end);
        // A line that is empty after trimming, or that starts with '#', gives no rule. The '#'
        // check runs before '!' is removed, so "!#x" is a negated rule for "#x".
        if (pattern.isEmpty() || pattern.startsWith("#")) {
            return null;
        }
        final boolean negated = pattern.startsWith("!");
        if (negated) {
            pattern = pattern.substring(1);
        }
        // A lone "!" leaves nothing to match and gives no rule.
        if (pattern.isEmpty()) {
            return null;
        }
        if (ignoreCase) {
            pattern = pattern.toLowerCase(Locale.ROOT);
        }
        final boolean pathPattern = GlobPattern.isPathPattern(pattern);
        try {
            return new IgnoreRule(GlobPattern.create(GlobPattern.toPathPattern(pattern), pathPattern), negated, pathPattern);
        }
        catch (GlobPatternException e) {
            // Rethrows an invalid glob as RepoException, keeping only the message and not the
            // cause.
            throw new RepoException(e.getMessage());
        }
    }

    public boolean matches(@NotNull String path, boolean isDirectory) {
        // For a name-only rule the path is cut after its last '/': "src/a.log" is matched as
        // "a.log". A path without '/' is used whole, since lastIndexOf returns -1 and substring(0)
        // is the full path.
        return pattern.matches(pathPattern ? path : path.substring(path.lastIndexOf('/') + 1), false, isDirectory);
    }

    public boolean isNegated() {
        return negated;
    }
}
