package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A Bitbucket repository by its owner (workspace) and its slug.
 */
public final class BitbucketRepo {

  @NotNull
  private final String owner;
  @NotNull
  private final String name;

  BitbucketRepo(@NotNull String owner, @NotNull String name) {
    this.owner = owner;
    this.name = name;
  }

  @NotNull
  public String getOwner() {
    return owner;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
