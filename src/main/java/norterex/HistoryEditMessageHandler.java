/*
 * Edits a commit's message from the history. applyEdit opens a dialog holding the current message,
 * and only when it is confirmed with OK does it pass the edited text to runEdit. createEditTask
 * builds the command that rewrites the commit from its parsed id, the layout and the new message.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Edit Message of the history: asks for the new message, then rewrites the commit with it.
 */
public final class HistoryEditMessageHandler extends EditMessageHandler {

  private final DialogStore dialogStore;
  private final GraphLayout layout;
  private final EditSettings settings;
  private final EditListener editListener;

  public HistoryEditMessageHandler(@NotNull CommitSource commitSource, @NotNull DialogStore dialogStore, @NotNull GraphLayout layout, @NotNull EditSettings settings,
                                   @NotNull EditListener editListener) {
    super(commitSource, dialogStore);
    this.dialogStore = dialogStore;
    this.layout = layout;
    this.settings = settings;
    this.editListener = editListener;
  }

  @Override
  protected void applyEdit(@NotNull CommitSelection commit, @NotNull Pair message) {
    // Both the dialog and the command use the process context of the commit's repository.
    final ProcessContext progress = commit.getRepository().getContext().getProcessContext();
    final EditMessageDialog dialog = new EditMessageDialog(message, progress, dialogStore);
    dialog.open(new DialogCallback() {
      @Override
      protected void onOk() {
        // Runs only after OK and uses the message as the dialog then holds it.
        runEdit(dialog.getMessage(), commit, null, null, settings, editListener, progress);
      }
    });
  }

  @Override
  protected EditTask createEditTask(@NotNull CommitSelection commit, @NotNull String message, String body, @NotNull CommitSource nameSource, @NotNull Runnable onSuccess) {
    // The commit's id is parsed back into a key for the command, which also gets the layout given
    // at construction.
    return new EditMessageCommand(layout, ObjectKeyFactory.parse(commit.getId()), message, body, nameSource, null, onSuccess, commit.getRepository().getContext().getProcessContext());
  }
}
