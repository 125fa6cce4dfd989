package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether the Git LFS filter is set up (filter.lfs.process or filter.lfs.clean).
 */
final class FilterContext {
  @Nullable
  private final FilterEntry lfsFilter;

  private FilterContext(@Nullable FilterEntry lfsFilter) {
    this.lfsFilter = lfsFilter;
  }

  @NotNull
  static FilterContext create(@NotNull Repository3 repository, boolean evaluate) {
    if (!evaluate) {
      return new FilterContext(null);
    }
    final Config2 config = repository.getConfig2();
    final boolean configured = config.getString("filter", "lfs", "process") != null || config.getString("filter", "lfs", "clean") != null;
    return new FilterContext(configured ? FilterEntry.CONFIGURED : FilterEntry.MISSING);
  }

  /**
   * @return The state of the LFS filter for an LFS path, or null if it isn't evaluated.
   */
  @Nullable
  FilterEntry getFilter(@NotNull FilePathSpec path) {
    return lfsFilter;
  }
}
