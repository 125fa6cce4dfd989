/*
 * Lists a commit's changed files in an SWT tree, each file under items for its directories.
 * Directory items are created on demand and shared through a per-rebuild map. Expand and collapse
 * states are stored per path in the tree cache, so each rebuild restores them. Selection changes
 * fire a change, and getContent reports the shown commit with the selected paths.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work-tree mode's files: the changed files of the commit shown (the work tree as the commit to come) in their
 * directories, each with its index and work-tree status.
 */
final class WorkTreeView extends ViewPanel {
  @NotNull private final Tree tree;
  @NotNull private final TreeCache treeCache;
  @Nullable private CommitInfo commit;

  WorkTreeView(@NotNull Composite parent, @NotNull ContentCache cache, @NotNull TreeCache treeCache, @NotNull WorkTreeState state,
               @NotNull Preferences preferences) {
    this.treeCache = treeCache;
    tree = new Tree(parent, SWT.MULTI);
    tree.addListener(SWT.Selection, event -> fireChanged());
    // Remembering expansion per path lets showCommit reopen the same directories after it rebuilds
    // the tree.
    tree.addListener(SWT.Expand, event -> treeCache.setExpanded((FilePathSpec)event.item.getData(), true));
    tree.addListener(SWT.Collapse, event -> treeCache.setExpanded((FilePathSpec)event.item.getData(), false));
  }

  void setActionRegistry(@NotNull ActionRegistry registry) {
    registry.getActionGroup(com.syntevo.norterex.ActionIds.FILES_ACTION).forEach(this::addAction);
  }

  /**
   * Lists the commit's changed files under their directories.
   */
  void showCommit(@NotNull Path root, @Nullable CommitInfo commit) {
    this.commit = commit;
    // Clearing the tree also drops the selection, so the fireChanged at the end reports the new,
    // empty selection.
    tree.removeAll();
    final Map<FilePathSpec, TreeItem> directories = new HashMap<>();
    if (commit != null) {
      for (StatusChange change : commit.getFileStatuses()) {
        final FilePathSpec path = change.getPath();
        final FilePathSpec parent = path.getParent();
        // Files with no parent or directly under the root become top-level items; others go under
        // their directory's item, which is built if missing.
        final TreeItem item = parent == null || parent.equals(FilePathSpec.ROOT)
                              ? new TreeItem(tree, SWT.NONE) : new TreeItem(directory(parent, directories), SWT.NONE);
        // The label shows the index status when it is conflicted, added or removed; otherwise it
        // shows the flag status, with ", staged" added when any other index change exists.
        final FileStatus index = StatusMatcher.isIndexChange(change) ? change.getIndexStatus().getType() : null;
        item.setText(path.getName() + "  " + (index == FileStatus.CONFLICTED || index == FileStatus.ADDED || index == FileStatus.REMOVED
                                              ? index : change.getFlags().getStatus() + (index != null ? ", staged" : "")));
        item.setData(path);
      }
    }
    // Expansion is applied only after all children exist, because SWT ignores setExpanded on an
    // item without children.
    directories.forEach((path, item) -> item.setExpanded(treeCache.isExpanded(path)));
    fireChanged();
  }

  @NotNull
  private TreeItem directory(@NotNull FilePathSpec path, @NotNull Map<FilePathSpec, TreeItem> directories) {
    // The map makes each directory one shared item, and the recursion builds missing ancestors
    // first, so "a/b/c.txt" yields "a/" holding "b/".
    final TreeItem known = directories.get(path);
    if (known != null) {
      return known;
    }
    final FilePathSpec parent = path.getParent();
    final TreeItem item = parent == null || parent.equals(FilePathSpec.ROOT)
                          ? new TreeItem(tree, SWT.NONE) : new TreeItem(directory(parent, directories), SWT.NONE);
    item.setText(path.getName() + "/");
    item.setData(path);
    directories.put(path, item);
    return item;
  }

  @NotNull
  WorkTreeContent getContent() {
    final List<FilePathSpec> selected = new ArrayList<>();
    for (TreeItem item : tree.getSelection()) {
      selected.add((FilePathSpec)item.getData());
    }
    return new WorkTreeContent(commit, selected);
  }

  void deselect() {
    tree.deselectAll();
  }

  /**
   * Focuses the files, the first one selected if none is.
   */
  void showFiles() {
    // A selection set in code sends no SWT.Selection event, so fireChanged is called here by hand.
    if (tree.getSelectionCount() == 0 && tree.getItemCount() > 0) {
      tree.setSelection(tree.getItem(0));
      fireChanged();
    }
    tree.setFocus();
  }

  @NotNull
  @Override
  public Control getControl() {
    return tree;
  }
}
