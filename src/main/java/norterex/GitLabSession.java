/*
 * Lists an account's GitLab projects: each call casts the settings to a GitLab account, builds its
 * host and a fresh client, and wraps the loaded projects as repository entries.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the projects of GitLab accounts.
 */
final class GitLabSession implements HostingProvider2 {

  private final GitLabProvider provider;
  private final ApiClient api;
  private final ProcessContext context;

  GitLabSession(@NotNull GitLabProvider provider, @NotNull ApiClient api, @NotNull ProcessContext context) {
    this.provider = provider;
    this.api = api;
    this.context = context;
  }

  @Override
  public String getName() {
    return provider.getLabel(false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<RepositoryEntry> listRepositories(@NotNull RemoteSettings settings) throws IOException {
    // Settings of another type throw a ClassCastException here.
    final GitLabSettings account = (GitLabSettings) settings;
    final GitLabHost host = GitLabHostFactory.create(account, provider.license);
    // A new client per call, so nothing carries over between listings.
    final GitLabClient client = new GitLabClient(host, account.getPath(), provider.settings, api, provider.taskRunner, context);
    return GitLabProvider.wrapNodes(client.listProjects(), 0);
  }
}
