package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches the merge commits of pull requests into the repository: {@code git fetch} from the remote of each pull
 * request's base repository, the hosting service's merge ref (GitHub's {@code refs/pull/N/merge}) to the local ref
 * {@code refs/pull-requests/N}. That namespace holds every fetched pull request, one ref per number, whatever the
 * service; {@link RemoteEntryLoader} reads it back.
 */
final class PullRequestSync {
  static final String NAMESPACE = "refs/pull-requests/";

  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.provider.fetch");

  private PullRequestSync() {
  }

  @NotNull
  static Ref2 getLocalRef(long number) {
    return Ref2.of(NAMESPACE + number);
  }

  /**
   * @param prune whether refs of the namespace the fetch leaves behind are deleted
   */
  static void fetchRefs(@NotNull List pullRequests, boolean prune, @NotNull RepoTransaction transaction, @NotNull FetchPolicy policy,
                        @NotNull HostingFactory factory, @NotNull ProgressMonitor monitor) throws RepoException {
    final Repository repository = transaction.getRepository();
    final List<Remote> remotes = RemoteInfo.loadFromPath(repository.getPath(), repository.getOptions()).getRemoteEntries();
    final Map<Remote, List<GitRefSpec>> specs = new LinkedHashMap<>();
    for (PullRequestNode pullRequest : (List<PullRequestNode>)pullRequests) {
      final Remote remote = findRemote(remotes, pullRequest.getBaseRepo().getRepository());
      if (remote == null) {
        LOG.info("no remote of " + pullRequest.getBaseRepo().getRepository() + " to fetch pull request #" + pullRequest.getNumber() + " from");
        continue;
      }
      specs.computeIfAbsent(remote, key -> new ArrayList<>()).add(GitRefSpec.of(factory.getMergeRef(pullRequest.getNumber()).getFullName(),
                                                                                 getLocalRef(pullRequest.getNumber()).getFullName(), policy.force));
    }
    for (Map.Entry<Remote, List<GitRefSpec>> entry : specs.entrySet()) {
      repository.getFetcher().fetch(entry.getKey(), entry.getValue(), prune, false, policy.force, policy.depth, ProgressListener.NONE, monitor);
    }
  }

  @Nullable
  private static Remote findRemote(@NotNull List<Remote> remotes, @Nullable RepositoryModel repository) {
    for (Remote remote : remotes) {
      if (repository != null && remote.getUrl() != null
          && repository.equals(GitHubConnectionFactory.findRepository(remote.getUrl(), Set.of(RemoteUrl.parse(repository.getUrl())), false))) {
        return remote;
      }
    }
    return null;
  }
}
