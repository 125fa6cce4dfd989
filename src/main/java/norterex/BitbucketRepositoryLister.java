/*
 * Lists an account's Bitbucket repositories: it refreshes the access token, builds a BitbucketApi
 * for the account's connection, fetches the repositories over the account's protocol and wraps
 * them into entries, with the owner's group ahead of the rest.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the repositories of Bitbucket accounts: the account owner's first, then the others it is a member of.
 */
final class BitbucketRepositoryLister implements HostingProvider2 {

  private final BitbucketService service;
  private final ApiClient api;
  private final ProcessContext context;

  BitbucketRepositoryLister(@NotNull BitbucketService service, @NotNull ApiClient api, @NotNull ProcessContext context) {
    this.service = service;
    this.api = api;
    this.context = context;
  }

  @Override
  public String getName() {
    return service.getLabel(false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<RepositoryEntry> listRepositories(@NotNull RemoteSettings settings) throws IOException {
    final BitbucketSettings account = (BitbucketSettings) settings;
    // The refresh comes first, so the listing runs with the credentials it returns.
    final BitbucketCredentials credentials = BitbucketApi.refreshAccessToken(account, service.progress, api, service.cacheStore, context, null);
    final BitbucketApi bitbucket = new BitbucketApi(BitbucketRepoFinder.find(account), credentials, service.cacheStore, api, service.progress, context);
    final List<BitbucketRepositoryRef> owned = new ArrayList<>();
    final List<BitbucketRepositoryRef> others = new ArrayList<>();
    // A repository goes to owned when its owner equals the account's owner; with Objects.equals,
    // an account without an owner only claims repositories whose owner is also null. Order within
    // each group follows the order the API returns.
    for (BitbucketRepositoryRef repository : bitbucket.listRepositories(account.getProtocol())) {
      (Objects.equals(repository.getRepository().getOwner(), account.getOwner()) ? owned : others).add(repository);
    }
    final List<RepositoryEntry> entries = new ArrayList<>(BitbucketService.wrapRepositories(owned, 0));
    entries.addAll(BitbucketService.wrapRepositories(others, 1));
    return entries;
  }
}
