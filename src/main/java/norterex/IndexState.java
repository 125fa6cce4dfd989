package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What one index load leaves for the next: the paths it read.
 */
public final class IndexState {
  @NotNull
  private final PathStore pathStore;

  IndexState(@NotNull PathStore pathStore) {
    this.pathStore = pathStore;
  }

  @NotNull
  public PathStore getPathStore() {
    return pathStore;
  }
}
