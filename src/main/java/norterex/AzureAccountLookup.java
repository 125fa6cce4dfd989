package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a remote URL is one of an Azure DevOps account's: on its server (Azure DevOps Services without a root URL),
 * and of one of its organizations.
 */
final class AzureAccountLookup {

  private AzureAccountLookup() {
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
