package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the added, removed, missing and untracked files of a scan.
 */
public final class RenameDetector {
  @Nullable
  private final Path workTree;
  private final List<CachedChange> changes = new ArrayList<>();

  /**
   * @param workTree The work tree, or null to leave the work tree out.
   */
  public RenameDetector(@Nullable Path workTree) {
    this.workTree = workTree;
  }

  public boolean includesWorkingTree() {
    return workTree != null;
  }

  public void add(@NotNull CachedChange change) {
    changes.add(change);
  }
}
