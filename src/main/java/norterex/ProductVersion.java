/*
 * Holds a single fixed version and build number for the program. getDisplayString joins them,
 * which here gives '1.0 (build 100)'.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ProductVersion {

    /**
     * Created when the class loads and shared by every caller.
     */
    private static final ProductVersion INSTANCE = new ProductVersion("1.0", 100);

    private final String version;
    private final int build;

    private ProductVersion(@NotNull String version, int build) {
        this.version = version;
        this.build = build;
    }

    @NotNull
    public static ProductVersion getInstance() {
        return INSTANCE;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    public int getBuild() {
        return build;
    }

    @NotNull
    public String getDisplayString() {
        return version + " (build " + build + ")";
    }
}
