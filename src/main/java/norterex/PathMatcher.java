/*
 * Chooses a matcher for one attribute pattern and holds the helpers for that choice. compile
 * treats a pattern as a literal path only when it has a slash other than a trailing one and no
 * unescaped *, ?, [ or ]. It then strips the escapes, falling back to a never-matching matcher if
 * a backslash is left dangling. A bare * becomes a one-level matcher, and any other pattern a glob
 * matcher.
 */
package norterex;

public abstract class PathMatcher {
    public abstract boolean isIndexable();

    public abstract boolean matches(String path);

    public static PathMatcher compile(String pattern) {
        String trimmed = pattern.endsWith("/") ? pattern.substring(0, pattern.length() - 1) : pattern;
        // A trailing slash alone does not count: "docs/" goes to a glob matcher, while "docs/a" or
        // a lone "/" counts as having a slash.
        boolean hasSlash = pattern.equals("/") || trimmed.contains("/");
        // The leading slash is dropped only after hasSlash is computed, so "/a.txt" becomes a
        // literal matcher for "a.txt".
        if (pattern.startsWith("/")) {
            pattern = pattern.substring(1);
        }

        String globPattern = pattern;
        if (hasSlash && isLiteralPath(pattern)) {
            String literal;
            try {
                literal = unescape(pattern);
            } catch (PathPatternException e) {
                return neverMatcher();
            }

            return new LiteralPathMatcher(literal);
        } else {
            return isStarPattern(pattern) ? new SingleLevelPathMatcher() : new GlobPathMatcher(globPattern);
        }
    }

    /**
     * Each backslash is dropped and makes the next character literal, so a backslash before a star
     * gives a star, and a doubled backslash gives one backslash.
     */
    public static String unescape(String path) throws PathPatternException {
        if (!path.contains("\\")) {
            return path;
        } else {
            StringBuilder builder = new StringBuilder();
            boolean escaped = false;

            for(int index = 0; index < path.length(); ++index) {
                char ch = path.charAt(index);
                if (ch == '\\' && !escaped) {
                    escaped = true;
                } else {
                    builder.append(ch);
                    escaped = false;
                }
            }

            if (escaped) {
                throw new PathPatternException("Path \"" + path + "\" ends with '\\'");
            } else {
                return builder.toString();
            }
        }
    }

    /**
     * A wildcard character counts as escaped when the character just before it is a backslash.
     */
    public static boolean isLiteralPath(String path) {
        for(int index = 0; index < path.length(); ++index) {
            char ch = path.charAt(index);
            boolean wildcard = ch == '*' || ch == '?' || ch == '[' || ch == ']';
            boolean unescaped = index == 0 || path.charAt(index - 1) != '\\';
            if (wildcard && unescaped) {
                return false;
            }
        }

        return true;
    }

    private static PathMatcher neverMatcher() {
        return new NeverPathMatcher();
    }

    private static boolean isStarPattern(String pattern) {
        return "*".equals(pattern);
    }
}
