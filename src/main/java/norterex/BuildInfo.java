/*
 * Build flags read once, when the class is first used, each from Config with false given as the
 * default.
 */
package norterex;

public final class BuildInfo {

    /**
     * Public and final, so callers read it directly; the other two flags are read through getters.
     */
    public static final boolean strict = Config.getBoolean("build.strict", false);

    private static final boolean debug = Config.getBoolean("build.debug", false);
    private static final boolean development = Config.getBoolean("build.development", false);

    private BuildInfo() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDevelopment() {
        return development;
    }
}
