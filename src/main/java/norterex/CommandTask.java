/*
 * Runs a commit edit on a background task. It takes the commit id from the optional supplier, asks
 * the callback for the edit task, and refuses commits already reachable from a remote-tracking
 * branch unless the settings allow pushed commits. It then runs the task against the edit
 * context's repository. It returns a UI continuation that reports success to the callback, or a
 * failure to the error handler. setCallback must run before execute, which calls the callback
 * without a null check.
 */
package norterex;

import java.io.IOException;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the edit of a commit in the background: refuses pushed commits unless the settings allow them, then runs the
 * callback's command and reports the outcome to it.
 */
final class CommandTask extends BackgroundTask {

  private final String title;
  private final EditContext editContext;
  @Nullable
  private final Supplier<String> commitIdSource;
  /**
   * Not final, and set after construction through setCallback.
   */
  private EditCallback callback;

  CommandTask(@NotNull String title, @NotNull EditContext editContext, @Nullable Supplier<String> commitIdSource, @NotNull DialogStore store, @NotNull ProcessContext progress) {
    super(() -> progress);
    this.title = title;
    this.editContext = editContext;
    this.commitIdSource = commitIdSource;
  }

  void setCallback(@NotNull EditCallback callback) {
    this.callback = callback;
  }

  @Nullable
  @Override
  protected UiContinuation execute(@NotNull ProgressMonitor monitor, @NotNull LineListener listener, @NotNull ProcessContext context) throws RepoException {
    monitor.setText(title);
    // Null when there is no supplier; the callback then works out the commit itself.
    final String commitId = commitIdSource != null ? commitIdSource.get() : null;
    final ExecutionResult result;
    try {
      final EditTask task = callback.createTask(commitId);
      if (!editContext.settings().allowPushedCommits()) {
        // With no supplied id, the callback's own commit id is the one checked.
        checkNotPushed(commitId != null ? commitId : callback.getCommitId());
      }
      // When the context has no output sink, output is dropped.
      final OutputSink output = editContext.output() != null ? editContext.output() : line -> {};
      // Errors from the task go to the same output sink, each prefixed with "error: ".
      result = task.execute(new CommandRunner(editContext.repository()), output, message -> output.println("error: " + message), monitor, listener);
    }
    catch (RepoException e) {
      // The callback hears about the failure on the background thread, before any rethrow or
      // handler.
      callback.failed();
      if (editContext.errorHandler() == null) {
        throw e;
      }
      // With an error handler, the failure is reported on the UI side and not thrown.
      return ui -> editContext.errorHandler().failed(e);
    }
    return ui -> callback.succeeded(result);
  }

  private void checkNotPushed(@NotNull String commitId) throws RepoException {
    try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(editContext.repository().getLocation()); RevWalk walk = new RevWalk(git)) {
      final RevCommit commit = walk.parseCommit(BranchComparer.id(ObjectKeyFactory.parse(commitId)));
      // Every ref under refs/remotes/ is checked; a commit reachable from any of their tips counts
      // as pushed.
      for (Ref remote : git.getRefDatabase().getRefsByPrefix(Constants.R_REMOTES)) {
        // Refs with no object id are skipped.
        if (remote.getObjectId() != null && walk.isMergedInto(commit, walk.parseCommit(remote.getObjectId()))) {
          // The commit appears abbreviated to 7 hex digits in the message.
          throw new RepoException("Commit " + commit.abbreviate(7).name() + " is already on " + Ref2.of(remote.getName()).getName() + ".");
        }
      }
    }
    catch (IOException e) {
      // Failures to open the repository or parse a commit become a RepoException.
      throw new RepoException(e);
    }
  }
}
