/*
 * Pairs an index entry's path with its StatusEntry2. Both values are non-null and fixed at
 * construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An index entry of the index entry list.
 */
public final class StatusItem {
  @NotNull
  private final FilePathSpec path;
  @NotNull
  private final StatusEntry2 statusEntry;

  public StatusItem(@NotNull FilePathSpec path, @NotNull StatusEntry2 statusEntry, boolean submodule) {
    this.path = path;
    this.statusEntry = statusEntry;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @NotNull
  public StatusEntry2 getStatusEntry() {
    return statusEntry;
  }

}
