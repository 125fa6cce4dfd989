/*
 * An event that carries the GraphLayout of the repository it concerns.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepositoryEvent {
    @NotNull GraphLayout getRepository();
}
