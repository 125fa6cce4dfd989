/*
 * Declares one non-null accessor, getRepository, which returns a GraphLayout.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ReviewComment {
    @NotNull GraphLayout getRepository();
}
