package norterex;

import java.nio.file.FileSystems;
import java.util.Locale;

public final class PlatformFlags {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private PlatformFlags() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOs() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * Whether menus and shortcuts follow the Windows conventions (all but macOS).
     */
    public static boolean isWindowKeyed() {
        return !isMacOs();
    }

    public static boolean isCtimeSupported() {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("unix");
    }

    /**
     * Whether the program runs inside another application, which then handles licensing.
     */
    public static boolean isEmbedded() {
        return Config.getBoolean("embedded", false);
    }
}
