/*
 * Groups a remote URL, a repository model and a map of entries; the first two may be null, while
 * the map is required.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RepositoryContext {
  @Nullable final RemoteUrl identity;

  @Nullable final RepositoryModel repositoryId;

  @NotNull final Map entries;

  public RepositoryContext(@Nullable RemoteUrl identity,
    @Nullable RepositoryModel repositoryId,
    @NotNull Map entries) {
    this.identity = identity;
    this.repositoryId = repositoryId;
    this.entries = entries;
  }
}
