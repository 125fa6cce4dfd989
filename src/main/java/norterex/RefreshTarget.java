package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a model refresh is to bring up to date: the commits and refs, the work-tree paths, all files; the branch and the
 * view mode to reveal afterwards. Each target has an id of its own: a refresh whose target is no longer the model's
 * current one is dropped.
 */
final class RefreshTarget {
  final boolean commits;
  @NotNull final Set paths;
  final boolean files;
  final int id;
  @Nullable final Ref2 branch;
  final boolean revealFocus;
  @Nullable final ViewMode viewMode;

  @NotNull
  static RefreshTarget empty(int id) {
    return new RefreshTarget(false, Set.of(), false, id, null, false, null);
  }

  @NotNull
  static String describe(int id, boolean commits, boolean files, int pathCount, @Nullable Ref2 branch) {
    return "#" + id + " [commits=" + commits + ", files=" + files + ", paths=" + pathCount + (branch != null ? ", branch=" + branch : "") + "]";
  }

  RefreshTarget(boolean commits, @NotNull Set paths, boolean files, int id, @Nullable Ref2 branch, boolean revealFocus, @Nullable ViewMode viewMode) {
    this.commits = commits;
    this.paths = paths;
    this.files = files;
    this.id = id;
    this.branch = branch;
    this.revealFocus = revealFocus;
    this.viewMode = viewMode;
  }

  @Override
  public String toString() {
    return describe(id, commits, files, paths.size(), branch) + (revealFocus ? " reveal" : "") + (viewMode != null ? " " + viewMode : "");
  }
}
