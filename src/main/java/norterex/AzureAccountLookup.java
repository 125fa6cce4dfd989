package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a remote URL is one of an Azure DevOps account's: on its server (Azure DevOps Services without a root URL),
 * and of one of its organizations. An instance holds the Azure DevOps repositories of a window's remotes on one account.
 */
final class AzureAccountLookup {

  @NotNull
  private final List<ItemBinding> entries;

  private AzureAccountLookup(@NotNull List<ItemBinding> entries) {
    this.entries = entries;
  }

  /**
   * @param required whether only accounts that know their user's id count
   * @return the first account with each remote whose URL names one of its repositories (the binding's source is the
   * AzureRepo, its value the account), null if no account has one
   */
  @Nullable
  static AzureAccountLookup lookup(@NotNull RemoteInfo remotes, @NotNull Collection<? extends RemoteConfigAdapter> accounts, boolean required) {
    for (RemoteConfigAdapter account : accounts) {
      final List<ItemBinding> entries = new ArrayList<>();
      for (Remote remote : remotes.getRemoteEntries()) {
        final AzureRepo repository = remote.getUrl() != null ? repositoryOf(remote.getUrl(), (AzureConfig) account, required) : null;
        if (repository != null) {
          entries.add(new ItemBinding(remote, repository, account));
        }
      }
      if (!entries.isEmpty()) {
        return new AzureAccountLookup(entries);
      }
    }
    return null;
  }

  /**
   * @return the first account the URL names a repository of, with no entries, or null
   */
  @Nullable
  static Pair<AzureAccountLookup, RemoteConfigAdapter> lookupUrl(@NotNull RemoteUrl url, @NotNull Collection<? extends RemoteConfigAdapter> accounts, boolean required) {
    for (RemoteConfigAdapter account : accounts) {
      if (repositoryOf(url, (AzureConfig) account, required) != null) {
        return new Pair<>(new AzureAccountLookup(List.of()), account);
      }
    }
    return null;
  }

  @NotNull
  List<ItemBinding> getEntries() {
    return entries;
  }

  /**
   * @return the repository of {@code .../<org>/<project>/_git/<repo>} (HTTPS) or {@code v3/<org>/<project>/<repo>} (SSH)
   * on the account's server, of one of its organizations
   */
  @Nullable
  private static AzureRepo repositoryOf(@NotNull RemoteUrl url, @NotNull AzureConfig account, boolean required) {
    final RemotePath path = url.getPathSpec();
    if (required && account.getUserId() == null || path == null || !matches(url, account)) {
      return null;
    }
    final String organization = organizationOf(url, account.getRootUrl());
    final List<String> parts = path.getParts();
    final int git = parts.indexOf("_git");
    final int repo = git > 0 ? git + 1 : parts.size() - 1;
    if (organization == null || repo < 2 || repo >= parts.size() 
        || account.getAccounts().stream().noneMatch(name -> organization.equalsIgnoreCase(String.valueOf(name)))) {
      return null;
    }
    return new AzureRepo(new AzureOrganization(organization), parts.get(git > 0 ? git - 1 : repo - 1), parts.get(repo));
  }

  static boolean matches(@NotNull RemoteUrl url, @NotNull AzureConfig config) {
    final RemoteUrl root = config.getRootUrl();
    final String host = UrlUtils.hostOf(url);
    return root != null ? host.equals(UrlUtils.hostOf(root))
                        : host.equals("dev.azure.com") || host.equals("ssh.dev.azure.com") || host.endsWith(".visualstudio.com");
  }

  static boolean matches(@NotNull RemoteUrl url, @NotNull AzureConfigState state, @NotNull Logger log) {
    final String organization = organizationOf(url, state.getRootUrl());
    for (Object account : state.getAccounts()) {
      if (String.valueOf(account).equalsIgnoreCase(organization)) {
        return true;
      }
    }
    log.debug("Organization '" + organization + "' of " + url + " is none of " + Lists.join(state.getAccounts()));
    return false;
  }

  /**
   * @return the organization the URL names: {@code <org>.visualstudio.com}, else the path's first part (after {@code v3} of
   * an SSH URL, after the root URL's path on a server)
   */
  @Nullable
  private static String organizationOf(@NotNull RemoteUrl url, @Nullable RemoteUrl root) {
    final String host = UrlUtils.hostOf(url);
    if (root == null && host.endsWith(".visualstudio.com") && !host.startsWith("vs-ssh.")) {
      return host.substring(0, host.indexOf('.'));
    }
    final List<String> parts = Preconditions.checkNotNull(url.getPathSpec()).getParts();
    int index = root != null ? Preconditions.checkNotNull(root.getPathSpec()).getParts().size() : 0;
    if (root == null && (host.equals("ssh.dev.azure.com") || host.startsWith("vs-ssh."))) {
      index = 1;
    }
    return index < parts.size() ? parts.get(index) : null;
  }
}
