/*
 * Callback that opens a target scoped to a file path spec.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface Opener {

    void open(@NotNull Target target,
              @NotNull FilePathSpec filePathSpec);
}
