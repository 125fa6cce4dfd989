package norterex;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BitbucketRepoFinder {

  private BitbucketRepoFinder() {
  }

  /**
   * @return the connection of the account
   */
  @NotNull
  public static BitbucketConnection find(@NotNull BitbucketSettings settings) {
    return BitbucketConnection.create(settings.getOwner(), RemoteUrl.parse(BitbucketApi.WEB_URL + Strings.nullToEmpty(settings.getOwner())));
  }

  /**
   * @param ownedOnly whether only a repository of one of the accounts' owners is found
   * @return the repository of a Bitbucket URL, or null for another host
   */
  @Nullable
  public static BitbucketRepo find(@NotNull RemoteUrl url, @NotNull Collection<? extends BitbucketDescriptor> accounts, boolean ownedOnly) {
    if (!Objects.equals(url.getHost(false), RemoteUrl.parse(BitbucketApi.WEB_URL).getHost(false))) {
      return null;
    }
    final List<String> path = Strings.split(Strings.removeSuffix(url.getPath(true), ".git"), "/", false);
    if (path.size() != 2) {
      return null;
    }
    if (ownedOnly && accounts.stream().noneMatch(account -> path.get(0).equals(account.getOwner()))) {
      return null;
    }
    return new BitbucketRepo(path.get(0), path.get(1));
  }
}
