/*
 * Changes one commit's message as a history-rewriting command whose run is driven by the base
 * class. buildEdit asks the rewriter to edit the target commit and reports the resulting key as
 * the single new commit. buildResult lists the commits to recreate, attaches a message change only
 * to the target, and records the target's index as the selection. The success callback runs after
 * the base execution returns.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EditMessageCommand extends CommandBase {

  @NotNull
  public static Pair buildEditedCommit(@NotNull final ObjectKey commit, @NotNull final CommitRewriter rewriter)
      throws RepoException {
    // The rewritten commit's key is returned as a one-element set; the second slot of the pair is
    // null.
    final ObjectKey newCommit = rewriter.editCommit(commit).getKey();
    final Set<ObjectKey> newCommits = Collections.singleton(newCommit);
    return new Pair(newCommits, null);
  }

  private final ObjectKey commit;
  private final String    message;
  private final String     body;
  private final Runnable onSuccess;

  public EditMessageCommand(@NotNull final GraphLayout layout, @NotNull final ObjectKey commit, @NotNull final String message,
                            @Nullable final String body, @NotNull final CommitSource commitSource,
                            @Nullable final CommitFilter sourceFilter, @NotNull final Runnable onSuccess,
                            @NotNull final ProcessContext context) {
    super("Edit Message", layout, commitSource, sourceFilter, context);

    this.commit = commit;
    this.message = message;
    this.body = body;
    this.onSuccess = onSuccess;
  }

  @NotNull
  @Override
  protected Pair buildResult(@NotNull final List<ObjectKey> newCommits, @Nullable final Object lastCommit) {
    // The selection stays 0 if the target is not in the list. For newCommits [a, target, c], only
    // index 1 gets a MessageChange, and the selection is 1.
    int selection = 0;

    final List<CommitEntry> result = new ArrayList<CommitEntry>();
    for (int i = 0; i < newCommits.size(); i++) {
      final ObjectKey currentCommit = newCommits.get(i);
      final List<CommitChange> changes = new ArrayList<CommitChange>();
      if (currentCommit.equals(commit)) {
        // The body may be null; Messages.create receives it as given.
        changes.add(new MessageChange(Messages.create(message, body)));
        selection = i;
      }
      result.add(CommitEntry.create(currentCommit, changes));
    }

    return new Pair(result, selection);
  }

  @NotNull
  @Override
  protected Pair buildEdit(@NotNull final CommitRewriter rewriter) throws RepoException {
    return buildEditedCommit(commit, rewriter);
  }

  @Override
  public ExecutionResult execute(@NotNull final CommandRunner runner, @NotNull final OutputSink outputSink,
                                 @NotNull final ErrorSink errorSink, @NotNull final ProgressMonitor progressMonitor,
                                 @NotNull final LineListener stdinListener) throws RepoException {
    final ExecutionResult result = super.execute(runner, outputSink, errorSink, progressMonitor, stdinListener);
    // onSuccess runs only when super.execute returns normally; a thrown RepoException skips it.
    onSuccess.run();
    return result;
  }
}
