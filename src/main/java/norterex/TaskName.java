/*
 * Names a background task; submit sets it as the worker thread's name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record TaskName(@NotNull String name) {
}
