package norterex;

/**
 * Matches only a path exactly equal to the stored unescaped text; it is indexable, so its rules
 * are looked up by path.
 */
class LiteralPathMatcher extends PathMatcher {
    final String path;

    LiteralPathMatcher(String path) {
        this.path = path;
    }

    public boolean matches(String path) {
        return this.path.equals(path);
    }

    public boolean isIndexable() {
        return true;
    }
}
