package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A notice the maker's server sends to the program.
 */
public record AppNotification(@NotNull String id, @NotNull String text) {
}
