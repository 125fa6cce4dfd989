/*
 * Provides the Edit Author command. It applies only when the selection context yields a commit.
 * Executing it opens an author dialog prefilled with the commit's current name and e-mail. The
 * dialog is given an EditAuthorAction, which later reads the edited values from that same dialog
 * and submits the rewrite. startEditAuthor is static, so it can also be called with an explicit
 * commit source and commit.
 */
package norterex;

import com.syntevo.norterex.Icons;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditAuthorCommand {

  public static void startEditAuthor(final CommitSource source, final CommandContext context,
                                     final CommandServices services, final CommitSelection commit) {
    final CommitMeta commitMeta = commit.getCommitMeta();
    // Without commit metadata the dialog starts with null name and e-mail rather than failing.
    final String oldName = commitMeta != null ? commitMeta.getName() : null;
    final String oldEmail = commitMeta != null ? commitMeta.getEmail() : null;

    final EditAuthorDialog authorDialog =
        new EditAuthorDialog(new Pair(oldName, oldEmail), context.getProcessContext(),
                             services.getPreferences().getStore());
    authorDialog.open(new EditAuthorAction(authorDialog, context, commit, source, services));
  }

  private final CommandContext  context;
  private final CommandServices services;
  private final CommitSource    commitSource;

  public EditAuthorCommand(@NotNull final CommandContext context, @NotNull final CommandServices services, @NotNull final CommitSource source) {
    this.context = context;
    this.services = services;
    this.commitSource = source;
  }

  @Nullable
  public CommandInfo describeCommand(final AbstractAction action) {
    action.setIcon(Icons.editAuthor);
    action.setText(Labels.get("Edit Author"));
    action.setDescription("Edit the author of the selected outgoing commit.");
    return null;
  }

  public boolean isApplicable(@NotNull final SelectionContext selectionContext) {
    return findSelectedCommit(selectionContext) != null;
  }

  public void execute(@NotNull final SelectionContext selectionContext) {
    final CommitSelection commit = findSelectedCommit(selectionContext);

    // execute does its own lookup instead of relying on an earlier isApplicable call, so a context
    // without a selection does nothing.
    if (commit == null) {
      return;
    }

    startEditAuthor(this.commitSource, this.context, this.services, commit);
  }

  @Nullable
  private static CommitSelection findSelectedCommit(@Nullable final SelectionContext selectionContext) {
    if (selectionContext == null) {
      return null;
    }
    return selectionContext.getSelection();
  }
}
