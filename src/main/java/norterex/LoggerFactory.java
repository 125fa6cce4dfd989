/*
 * Each call wraps the platform System.Logger of that name in a new Logger.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    @NotNull
    public static Logger getLogger(@NotNull String name) {
        return new Logger(System.getLogger(name));
    }
}
