/*
 * Receives a change of a given kind at a path, with a recursive flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface EventSink {

    void post(@NotNull FilePathSpec path, @NotNull ChangeKind kind, boolean recursive);
}
