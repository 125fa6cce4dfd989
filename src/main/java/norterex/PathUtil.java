/*
 * Formats filesystem paths for display.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class PathUtil {

    /**
     * @return the absolute path, with the user's home directory shown as {@code ~}.
     */
    @NotNull
    public static String toDisplayString(@NotNull Path path) {
        final String absolute = path.toAbsolutePath().normalize().toString();
        final String home = Config.USER_HOME;
        // The home must match whole or as a prefix ending in a separator: with home /home/u,
        // /home/u/repo shows ~/repo while /home/u2 is left alone.
        if (home != null && !home.isEmpty() && (absolute.equals(home) || absolute.startsWith(Strings.withTrailing(home, java.io.File.separatorChar)))) {
            return "~" + absolute.substring(home.length());
        }
        return absolute;
    }

    private PathUtil() {
    }
}
