/*
 * Base for Edit Message handling. Subclasses decide how an edit is applied and which task performs
 * it. This class decides whether to ask which message to use, and it launches the command task
 * with its callback. lastCommitId and lastCommitMessage are read by editMessage to detect an
 * earlier failed edit of the same commit. They are not assigned in this class, but the choice
 * handler and the callback both receive this handler.
 */
package norterex;

import java.util.Objects;
import java.util.function.Supplier;

import com.syntevo.norterex.Icons;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditMessageHandler {

  @Nullable
  public static Boolean isEditable(@NotNull final SelectionContext selectionContext) {
    final CommitSelection selection = selectionContext.getSelection();

    if (selection == null || !selection.isCommitSelected()) {
      return null;
    }

    return true;
  }

  final CommitSource commitSource;
  String             lastCommitId;
  Pair  lastCommitMessage;
  private final DialogStore context;

  protected EditMessageHandler(@NotNull final CommitSource commitSource, @NotNull final DialogStore context) {
    this.commitSource = commitSource;
    this.context = context;
  }

  /**
   * Edits the message of the given commit, asking which message to use if a previous edit of it failed.
   *
   * @param commit   the current {@link CommitSelection}
   * @param progress the current process context
   */
  public void editMessage(@NotNull final CommitSelection commit, @NotNull final ProcessContext progress) {
    final Pair message = commit.getMessagePair();

    /* When a previous Edit call with the same commitId failed and the stored message differs
     * from the current message, the user has to choose which message he likes to edit.
     */
    if (this.lastCommitMessage != null && Objects.equals(this.lastCommitId, commit.getId()) && !Objects
        .equals(message, this.lastCommitMessage)) {
      // The choice handler gets this handler and the current message, so it can continue with
      // either message. editMessage itself returns without editing.
      final MessageChoiceHandler choiceHandler = new MessageChoiceHandler(this, commit, message);
      final QuestionDialog choiceDialog =
          new QuestionDialog("sgHistoryEditChooseCommitMessage",
                           "Edit Message",
                           "Which commit message you like to use?",
                           "A previous Edit Message command invocation failed for this commit. " +
                               "Decide whether to use the commit message from the failed run or the commit's message.",
                           "From Failed Command", "From Commit", true, false, progress);
      choiceDialog.open(choiceHandler);
      return;
    }

    applyEdit(commit, message);
  }

  protected abstract void applyEdit(@NotNull final CommitSelection commit, @NotNull final Pair message);

  protected abstract EditTask createEditTask(@NotNull final CommitSelection commit,
      @NotNull final String message, @Nullable final String body, @NotNull final CommitSource nameSource,
      @NotNull final Runnable onSuccess);

  public CommandInfo describeCommand(final AbstractAction action) {
    action.setIcon(Icons.editMessage);
    action.setText(Labels.get("Edit Message"));
    action.setDescription("Edit the commit message of the selected commit.");
    // Binds F2 with no modifier mask (0).
    return CommandInfo.of(0, SWT.F2);
  }

  protected final void runEdit(@NotNull final Pair message, @NotNull final CommitSelection commit,
                               @Nullable final Supplier<String> commitIdSource,
                               @Nullable final ResultSink customErrorHandler,
                               @NotNull final EditSettings settings,
                               @NotNull final EditListener editListener,
                               @NotNull final ProcessContext progress) {
    final EditContext editContext =
        EditContext.create(null, commit.getRepository(), customErrorHandler, settings, progress);

    // The task receives only the pair's first element as its message text; the full pair goes to
    // the callback.
    final CommandTask task = new CommandTask((String)message.first, editContext, commitIdSource, this.context, progress);
    // The callback is attached before perform, so it is in place when the task runs.
    task.setCallback(new EditCallback(this, task, commit, message, editListener));
    task.perform();
  }
}
