package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view mode the user chose, what is selected in it, and where a new model asks the view to go: the mode, the
 * section, the node and the branch to select, until the view has gone there ({@link #reset}).
 */
final class ModeState {
  @NotNull private ViewMode mode = ViewMode.history;
  @Nullable private ViewTarget nodeMode;
  @NotNull private ViewSection wtMode = ViewSection.directories;
  @Nullable private NodeKey selectedNode;
  @Nullable private NodeKey selectedBranch;
  @Nullable private NodeKey selectedRef;
  @Nullable private Ref2 headBranch;
  @Nullable private ObjectKey headCommit;
  @Nullable private ViewMode targetMode;
  @Nullable private ViewSection targetWtMode;
  @Nullable private NodeKey targetNode;
  @Nullable private Ref2 targetBranch;

  @NotNull
  ViewMode getMode() {
    return mode;
  }

  @Nullable
  ViewTarget getNodeMode() {
    return nodeMode;
  }

  @NotNull
  ViewSection getWtMode() {
    return wtMode;
  }

  @Nullable
  ViewMode getTargetMode() {
    return targetMode;
  }

  @Nullable
  ViewSection getTargetWtMode() {
    return targetWtMode;
  }

  @Nullable
  NodeKey getTargetNode() {
    return targetNode;
  }

  @Nullable
  Ref2 getTargetBranch() {
    return targetBranch;
  }

  @Nullable
  NodeKey getSelectedNode() {
    return selectedNode;
  }

  @Nullable
  NodeKey getSelectedBranch() {
    return selectedBranch;
  }

  /**
   * @return whether the mode or its target changed
   */
  boolean setMode(@NotNull ViewMode mode, @Nullable ViewTarget nodeMode) {
    final boolean changed = mode != this.mode || nodeMode != this.nodeMode;
    this.mode = mode;
    this.nodeMode = nodeMode;
    targetMode = null;
    return changed;
  }

  boolean setWtMode(@NotNull ViewSection wtMode) {
    final boolean changed = wtMode != this.wtMode;
    this.wtMode = wtMode;
    targetWtMode = null;
    return changed;
  }

  /**
   * The user selected: the graph's node, the entries of My History and of the refs.
   */
  void updateSelections(@Nullable NodeKey node, @Nullable NodeKey branch, @Nullable NodeKey ref) {
    updateUiState(node, branch, ref);
    targetNode = null;
    targetBranch = null;
  }

  /**
   * What the views show after a new model.
   */
  void updateUiState(@Nullable NodeKey node, @Nullable NodeKey branch, @Nullable NodeKey ref) {
    selectedNode = node;
    selectedBranch = branch;
    selectedRef = ref;
  }

  /**
   * A new model: when HEAD moved to another branch or commit, its branch and node are to be selected; the mode the model
   * asks for is to be shown.
   */
  void updateFromModel(@Nullable NodeKey headNode, @NotNull Ref2 headBranch, @Nullable ObjectKey headCommit, @Nullable RepoState operation,
                       boolean wtDirty, boolean indexDirty, boolean stashDirty, @Nullable ViewMode requestedMode) {
    if (!Objects.equals(headBranch, this.headBranch) || !Objects.equals(headCommit, this.headCommit)) {
      if (this.headBranch != null) {
        targetBranch = headBranch != Ref2.NONE ? headBranch : null;
        targetNode = headNode;
      }
      this.headBranch = headBranch;
      this.headCommit = headCommit;
    }
    targetMode = requestedMode;
  }

  /**
   * The views have taken the targets of the model: the mode asked for is the mode, the node and branch are selected.
   */
  void reset() {
    if (targetMode != null) {
      mode = targetMode;
    }
    if (targetWtMode != null) {
      wtMode = targetWtMode;
    }
    targetNode = null;
    targetBranch = null;
  }

  @Override
  public String toString() {
    return mode + "/" + wtMode + ", selected " + selectedNode + " " + selectedBranch + " " + selectedRef;
  }
}
