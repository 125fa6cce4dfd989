/*
 * Rebuilds the pull request state from a provider session and, when auto fetch is on, fetches the
 * refs of items whose local commit no longer fits the pull request. fetch asks the session for the
 * overview, which holds the user and the pull request list, and builds a new state from it. Inside
 * one transaction it checks each item with matchesPullRequest and collects the mismatching nodes.
 * If any are collected, it fetches them in one batch and rebuilds the state from a fresh object
 * index.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullRequestFetcher {

  private static final Logger LOG =
    LoggerFactory.getLogger("norterex.std.provider.fetch");

  /**
   * Read once at class load; when false, fetch only rebuilds the state and never opens a
   * transaction.
   */
  public static final boolean AUTO_FETCH = new AutoFetchProperty().getValue();

  private final ProviderSession provider;

  public PullRequestFetcher(@NotNull ProviderSession provider) {

    this.provider = provider;
  }

  /**
   * Returns the incoming state with false when the overview is null; the flag is true only when
   * refs were actually fetched.
   */
  @NotNull
  public Pair fetch(@NotNull PullRequestState state, @NotNull Repository4 repo)
    throws RepoException {
    ItemBinding connection = provider.getConnection();
    Remote remote = connection.getKey();

    Pair result = provider.fetchOverview();
    if (result == null) {
      return new Pair<>(state, false);
    }
    UserIdentity user = (UserIdentity) result.second;

    PullRequestState resultState =
      PullRequestState.withProvider(user, (List) result.first, HostingService.github,
                                    state, remote);

    if (!AUTO_FETCH) {
      return new Pair<>(resultState, false);
    }

    List units = new ArrayList<>();

    try (RepoTransaction transaction = provider.getTransaction()) {
      Repository3 repo3 = transaction.getRepository().getRepository();
      for (PullRequestItem i : (List<PullRequestItem>) resultState.getPullRequests()) {

        // Resolves the item's entry ref to an object key in repo; a null key makes
        // matchesPullRequest report a mismatch.
        ObjectKey objectKey = Maybe.of(i.getEntryRef())
          .map((Function<EntryRef, Ref2>) r -> r.getRef())
          .map((Function<Ref2, ObjectKey>) ref -> repo.lookupObject(ref))
          .get();

        boolean matches =
          PullRequestFetcher.matchesPullRequest(objectKey, i.getMatch(),
                                                false, repo, repo3,
                                                connection);
        if (!matches && !PullRequestNode.isUnmatched(i.getMatch())) {
          units.add(i.getMatch());
        }
      }

      boolean changed = units.size() > 0;
      if (changed) {
        PullRequestSync.fetchRefs(units, false, transaction,
                                  FetchPolicy.DEFAULT,
                                  GitHubFactory.INSTANCE,
                                  ProgressMonitor.NONE);

        // A fresh index is taken after fetchRefs so buildFrom reads the repository as it stands
        // after the fetch.
        ObjectIndex index = ObjectIndex.of(repo3, false);

        resultState =
          PullRequestState.buildFrom(index, repo3, resultState,
                                     resultState.getInfo(),
                                     resultState.getRepositoryId(),
                                     resultState.getCurrentUser());
      }

      return new Pair<>(resultState, changed);
    }
  }

  /**
   * With matchRemote false, a match also needs exactly two parents, the first equal to the base
   * sha. For example, parents [B, H] with base B and head H give true, while [H] alone gives
   * false.
   */
  private static boolean matchesPullRequest(@Nullable ObjectKey head,
    @NotNull PullRequestNode match,
    boolean matchRemote,
    @NotNull Repository4 repo4,
    @NotNull Repository3 repository,
    ItemBinding connection)
    throws RepoException {
    if (head == null) {
      return false;
    }

    List parentsHeaders =
      repository.getObject(head).getParents();

    // The last parent must be the source commit; a second parent, if any, is the target commit.
    if (parentsHeaders.size() < 1 || parentsHeaders.size() > 2
        || !Objects
        .equals(parentsHeaders.get(parentsHeaders.size() - 1),
                match.getHead().getCommitRef().getSha())) {
      return false;
    }

    if (!matchRemote) {
      return parentsHeaders.size() == 2
             && Objects.equals(parentsHeaders.get(0),
                               match.getBaseRepo().getCommitRef()
                                 .getSha());
    }

    PullRequestBranch targetSide = match.getBaseRepo();

    // There is no tracking ref to compare when the base repository is not the connection's source,
    // so the pull request is logged and counted as matching.
    if (!Objects.equals(targetSide.getRepository(), connection.getSource())) {
      LOG.info(" ... can't find remote entry for pull request #" +
               targetSide.getRepository());
      return true;
    }

    Ref2 ref2 = Ref2.trackingRef(connection.getKey(), targetSide.getRef());
    ObjectKey resolve = repo4.getIndex().objectFor(ref2);
    return parentsHeaders.size() == 2
           && Objects.equals(resolve, parentsHeaders.get(0));
  }
}
