/*
 * Adds a GitHub comment to a pull request, given a local commit, a file and a 0-based line.
 * performComment first resolves the pull request that belongs to the commit. It then passes a
 * GitHubCommentTask to addComment, which diffs the commit against its first parent and finds the
 * patch position. The task reads targetFile and commentText back from this action when it posts.
 */
package norterex;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PullRequestCommentAction extends GitHubOperationBase {

  private final PullRequestStore storedPullRequests;
  private final ObjectKey commit;
  /**
   * 0-based line in the new file; addComment adds 1 to match patch numbering.
   */
  private final int patchLine;
  final FilePathSpec targetFile;
  final String commentText;

  public PullRequestCommentAction(PullRequestStore storedPullRequests, ServiceHub serviceHub, ObjectKey commit, int patchLine, FilePathSpec filename, String commentText) {
    super(serviceHub, storedPullRequests);
    this.storedPullRequests = storedPullRequests;
    this.commit = commit;
    this.patchLine = patchLine;
    this.targetFile = filename;
    this.commentText = commentText;
  }

  @Override
  protected void performComment(
      @NotNull final GraphLayout taskContext,
      @NotNull final GitHubClient client,
      @NotNull final GitHubPullRequestCache executor,
      @NotNull final OperationContext ctx,
      @NotNull final CommandContext taskContext2,
      @NotNull final CommandOptions qo,
      @NotNull final CommandLog log2,
      @NotNull final ProgressMonitor monitor,
      @NotNull final LineListener listener,
      @NotNull final ProcessContext pk) throws IOException, RepoException {
    final PullRequestNode pr = findPullRequest(commit, client, ctx.getRepositoryAccess());
    if (pr == null) {
      throw new RepoException("Could not determine pull request to comment on", "Try to refresh the GitHub data.");
    }

    // Comments are always placed on the new side of the diff.
    final boolean oldSide = false;
    final GitHubCommentTask commentTask = new GitHubCommentTask(this, executor, pr, client);
    commentTask.addComment(commit, targetFile, patchLine, oldSide, ctx);
  }

  @Nullable
  private PullRequestNode findPullRequest(final ObjectKey commit, final GitHubClient client, final Repository3 repository)
      throws IOException, RepoException {
    final ObjectIndex prIndex = ObjectIndex.of(repository, false);
    final Map<ObjectKey, CachedEntry> indexes = Indexes.load(prIndex, repository);
    final CachedEntry ref = indexes.get(commit);
    // A commit missing from the index, or a repository with no cached data at 324, yields null,
    // which performComment reports as an undetermined pull request.
    if (ref == null) {
      return null;
    }

    final RepoKey key = new RepoKey(repository.getDirectory());
    final GitHubPullRequestCache repo = storedPullRequests.findRepository(key);
    if (repo == null) {
      return null;
    }

    final PullRequestNode stored = PullRequestStore.lookup(repo, ref.getId());
    if (stored == null) {
      // Here the pull request is known from the index but not in the store, so a different message
      // is raised.
      throw new RepoException("Pull request not (yet) fetched from repository.", "Try to refresh the GitHub data.");
    }

    final List<ObjectKey> parents = repository.getObject(commit).getParents();
    // The commit must be a merge with two parents, because the second parent is later compared
    // with the pull request head.
    if (parents.size() != 2) {
      throw new RepoException("Local pull request commit is invalid.", "The local commit is no merge commit. Re-fetch the pull request and try again.");
    }

    final long number = ref.getNumber();
    // Fetched fresh from the client, so a pull request updated since the local fetch is caught
    // below.
    final PullRequestNode pr = client.getPullRequest(stored.getId());
    if (pr == null) {
      throw new RepoException("Pull request #" + number + " could not be read.");
    }

    final CommitHead commitRef = pr.getHead().getCommitRef();
    // With parents [base, X], this passes only if GitHub reports X as the head commit's sha.
    if (!Objects.equals(parents.get(1), commitRef.getSha())) {
      throw new RepoException("Pull request refers to a different commit.",
          "This might mean that the pull request has been updated in the meanwhile. Re-fetch it and try again.");
    }

    return pr;
  }
}
