/*
 * Holds the scan result for a submodule or nested repository: its paths on the index side and in
 * the work tree, an optional index status entry, its EntryState and optional details text. Every
 * value is fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status of a submodule or nested repository found by a scan.
 */
public final class StatusNote {
  @NotNull
  private final FilePathSpec indexPath;
  @NotNull
  private final FilePathSpec path;
  @Nullable
  private final StatusEntry2 indexStatus;
  @NotNull
  private final EntryState state;
  @Nullable
  private final String details;

  public StatusNote(@NotNull FilePathSpec indexPath, @NotNull FilePathSpec path, @Nullable StatusEntry2 indexStatus, @NotNull EntryState state,
                    @Nullable String details) {
    this.indexPath = indexPath;
    this.path = path;
    this.indexStatus = indexStatus;
    this.state = state;
    this.details = details;
  }

  @NotNull
  public FilePathSpec getIndexPath() {
    return indexPath;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @Nullable
  public StatusEntry2 getIndexStatus() {
    return indexStatus;
  }

  @NotNull
  public EntryState getState() {
    return state;
  }

  @Override
  public String toString() {
    // Path, state, then " (details)" only when details is non-null.
    return path + " " + state + (details != null ? " (" + details + ")" : "");
  }
}
