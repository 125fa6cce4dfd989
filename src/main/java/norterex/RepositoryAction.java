/*
 * Describes one piece of work run on an open repository; it may throw RepoException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepositoryAction {

  Object run(@NotNull Repository3 repository) throws RepoException;
}
