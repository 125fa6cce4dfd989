/*
 * Shows a commit as plain text in a read-only, wrapping, vertically scrolling SWT text control.
 * showCommit rebuilds the whole text, either from a commit's id, parents, author and message or,
 * for a commit without an id, from its changed files. setContent shows the work tree's commit and
 * then appends the chosen files. setWorkTreeView makes setContent run on each change of the work
 * tree view. The last commit passed in is kept, so getSelectedCommit and indexOf answer for it.
 */
package norterex;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The details of a commit: its id, parents, author, date and message; for the work tree the files chosen or changed.
 */
class DetailsPanel extends ViewPanel implements DetailsSource {
  @NotNull private final Text text;
  @NotNull private final DateFormat dateFormat;
  @NotNull private final ViewOptions options;
  /**
   * The commit last passed to showCommit; null before the first call or after showing null.
   */
  @Nullable private CommitInfo commit;

  DetailsPanel(@NotNull List<HostingProvider> providers, @NotNull GraphRoots roots, @NotNull SettingsStore.Avatars avatars, @NotNull DateFormat dateFormat,
               @NotNull TaskRunner monitor, @NotNull ProcessContext processContext, @NotNull List<RemoteConfigAdapter> accounts,
               @NotNull RepositorySpec credentials, @NotNull Preferences settings, @NotNull DetailsDependencies dependencies,
               @NotNull RepositorySupport repositorySupport, @NotNull ViewOptions options, @NotNull Notifier notifier, @NotNull Composite parent) {
    this.dateFormat = dateFormat;
    this.options = options;
    // getControl returns this widget, so the panel appears in the parent given here.
    text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
  }

  /**
   * Shows the commit, nothing for null.
   */
  void showCommit(@Nullable CommitInfo commit) {
    // Stored even when null, so getSelectedCommit always reflects the latest call.
    this.commit = commit;
    final StringBuilder details = new StringBuilder();
    // A commit with an id is shown as a commit; a non-null commit without an id is shown as the
    // work tree's changed files.
    if (commit != null && commit.getId() != null) {
      details.append("Commit: ").append(options.format(commit.getId())).append('\n');
      // Parents are formatted like the id and joined with ", "; an empty parent list leaves just
      // "Parents: ".
      details.append("Parents: ").append(String.join(", ", commit.getParents().stream().map(options::format).toList())).append('\n');
      final CommitMeta author = commit.getAuthor();
      if (author != null) {
        details.append("Author: ").append(author.getName()).append(" <").append(author.getEmail()).append(">\n");
        details.append("Date: ").append(dateFormat.format(author.getTime())).append('\n');
      }
      // String.valueOf writes "null" for a null message instead of failing.
      details.append('\n').append(String.valueOf(commit.getMessage()));
    }
    else if (commit != null) {
      details.append("Working tree: ").append(commit.getFileStatuses().size()).append(" changed files\n");
      commit.getFileStatuses().forEach(change -> details.append(change.getPath().getPath()).append('\n'));
    }
    // setText replaces the earlier text, so every call starts from an empty control, and null
    // shows nothing.
    text.setText(details.toString());
  }

  void setWorkTreeView(@NotNull WorkTreeView workTreeView) {
    workTreeView.addChangeListener(() -> setContent(workTreeView.getContent()));
  }

  void setActionRegistry(@NotNull ActionRegistry registry) {
    registry.getActionGroup(com.syntevo.norterex.ActionIds.LOG_ACTION).forEach(this::addAction);
  }

  /**
   * Shows the work tree's commit to come, with the files chosen in it if any.
   */
  void setContent(@NotNull WorkTreeContent content) {
    showCommit(content.commit());
    // Appended after showCommit has set the text, so the chosen files follow the commit details;
    // with none chosen nothing is added.
    if (!content.selectedFiles().isEmpty()) {
      text.append("\nChosen: " + String.join(", ", content.selectedFiles().stream().map(FilePathSpec::getPath).toList()));
    }
  }

  @Nullable
  @Override
  public CommitInfo getSelectedCommit() {
    return commit;
  }

  /**
   * @return 0 for the commit shown, null for another
   */
  @Nullable
  Integer indexOf(@NotNull CommitInfo item) {
    // Only an item equal to the shown commit matches; with no commit shown every item gives null.
    return item.equals(commit) ? 0 : null;
  }

  @NotNull
  @Override
  public Control getControl() {
    return text;
  }
}
