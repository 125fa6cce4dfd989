package norterex;

/**
 * Matches no path. compile uses it for literal patterns that fail to unescape.
 */
class NeverPathMatcher extends PathMatcher {
    public boolean isIndexable() {
        return true;
    }

    public boolean matches(String path) {
        return false;
    }
}
