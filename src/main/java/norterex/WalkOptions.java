/*
 * An immutable bundle of four walk flags read through getters, with a shared DEFAULT instance.
 */
package norterex;

public class WalkOptions
{
    public static final WalkOptions DEFAULT;
    private final boolean ignoreCase;
    private final boolean followLinks;
    private final boolean includeHidden;
    private final boolean recursive;

    public WalkOptions(final boolean ignoreCase, final boolean followLinks, final boolean includeHidden, final boolean recursive) {
        this.ignoreCase = ignoreCase;
        this.followLinks = followLinks;
        this.includeHidden = includeHidden;
        this.recursive = recursive;
    }

    public boolean isIgnoreCase() {
        return this.ignoreCase;
    }

    public boolean isFollowLinks() {
        return this.followLinks;
    }

    public boolean isIncludeHidden() {
        return this.includeHidden;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    static {
        // DEFAULT sets all four flags to false.
        DEFAULT = new WalkOptions(false, false, false, false);
    }
}
