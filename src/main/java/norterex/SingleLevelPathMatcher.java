package norterex;

/**
 * Matches any path without a slash; compile uses it for the bare * pattern.
 */
class SingleLevelPathMatcher extends PathMatcher {
    public boolean isIndexable() {
        return false;
    }

    public boolean matches(String path) {
        return !path.contains("/");
    }
}
