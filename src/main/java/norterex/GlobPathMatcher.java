package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Matches paths against a glob pattern that is compiled on the first matches call and cached. A
 * pattern ending in an unpaired backslash, or one that GlobPattern rejects, marks the matcher
 * invalid, and from then on it matches nothing. The matcher is never indexable, so
 * AttributeRuleSet keeps its rules in the wildcard list.
 */
class GlobPathMatcher extends PathMatcher {
    private final String pattern;
    @Nullable
    private GlobPattern compiled;
    /**
     * Once true it stays true, and matches returns false without compiling again.
     */
    private boolean invalid;

    public GlobPathMatcher(String pattern) {
        this.pattern = pattern;
        this.compiled = null;
        this.invalid = false;
    }

    public boolean matches(String path) {
        if (this.invalid) {
            return false;
        } else {
            GlobPattern glob = this.getCompiled();
            return this.matchesCompiled(glob, path);
        }
    }

    public boolean isIndexable() {
        return false;
    }

    @Nullable
    private GlobPattern getCompiled() {
        if (this.compiled == null) {
            this.compiled = this.compile2(this.pattern);
        }

        return this.compiled;
    }

    private boolean matchesCompiled(@Nullable GlobPattern glob, String path) {
        return glob == null ? false : glob.matches(path, false, false);
    }

    @Nullable
    private GlobPattern compile2(String pattern) {
        // An odd number of trailing backslashes leaves a dangling escape, so the pattern is invalid.
        if (!this.invalid) {
            int index = pattern.length() - 1;
            int backslashCount = 0;
            // For example, a pattern ending in two backslashes counts 2 and stays valid, while one
            // ending in a single backslash counts 1.
            for(; index >= 0 && pattern.charAt(index) == '\\'; --index) {
                ++backslashCount;
            }

            if (backslashCount % 2 == 1) {
                this.invalid = true;
            }
        }

        if (this.invalid) {
            return null;
        } else {
            try {
                // Path patterns are converted and given '/' as their separator before compiling;
                // the same flag tells create which kind of pattern it receives.
                boolean pathPattern = GlobPattern.isPathPattern(pattern);
                int separator = 47;
                return GlobPattern.create(pathPattern ? GlobPattern.withSeparator(GlobPattern.toPathPattern(pattern), '/') : pattern, pathPattern);
            } catch (GlobPatternException e) {
                this.invalid = true;
                return null;
            }
        }
    }
}
