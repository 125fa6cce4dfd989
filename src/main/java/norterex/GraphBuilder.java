package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the storage the graphs of a repository read its trees through.
 */
interface GraphBuilder {
  @NotNull
  Storage lookup(@NotNull RepositoryLocation location);
}
