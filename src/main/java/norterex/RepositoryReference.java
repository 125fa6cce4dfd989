package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository by its key, with its places.
 */
public final class RepositoryReference {

  @NotNull
  private final RepositoryKey key;
  @NotNull
  private final RepositoryAttributes attributes;

  RepositoryReference(@NotNull RepositoryKey key, @NotNull RepositoryAttributes attributes) {
    this.key = key;
    this.attributes = attributes;
  }
}
