/*
 * Holds the state of one submodule as StatusMap stores it by path: an EntryState, an optional
 * FileStatus and optional details text. All three are fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of one submodule.
 */
final class StatusRecord {
  @NotNull
  private final EntryState state;
  @Nullable
  private final FileStatus fileStatus;
  @Nullable
  private final String details;

  StatusRecord(@NotNull EntryState state, @Nullable FileStatus fileStatus, @Nullable String details) {
    this.state = state;
    this.fileStatus = fileStatus;
    this.details = details;
  }

  @NotNull
  EntryState getState() {
    return state;
  }

  @Nullable
  FileStatus getFileStatus() {
    return fileStatus;
  }

  @Nullable
  String getDetails() {
    return details;
  }
}
