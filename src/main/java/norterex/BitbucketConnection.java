package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whose Bitbucket account a client acts for, and at which web location.
 */
public final class BitbucketConnection {

  @Nullable
  private final String ownerName;
  @NotNull
  final RemoteUrl webUrl;

  private BitbucketConnection(@Nullable String ownerName, @NotNull RemoteUrl webUrl) {
    this.ownerName = ownerName;
    this.webUrl = webUrl;
  }

  /**
   * @param webUrl the repository the connection is for
   */
  @NotNull
  public static BitbucketConnection create(@Nullable String ownerName, @NotNull RemoteUrl webUrl) {
    return new BitbucketConnection(ownerName, webUrl);
  }

  @Nullable
  public String getOwnerName() {
    return ownerName;
  }
}
