/*
 * Adapts an open Repository3, an optional index snapshot and StoreOptions to the ScanContext
 * interface for working-tree scans. The other answers are fixed: nanosecond time stamp precision,
 * Unicode precomposition only on macOS, and no LFS process.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The scan context of an open repository: its index, nanosecond time stamps and no Git LFS process.
 */
final class RepositoryScanContext implements ScanContext {
  @NotNull
  private final Repository3 repository;
  /**
   * May be null; getIndexSnapshot returns it as given.
   */
  @Nullable
  private final IndexSnapshot index;
  @NotNull
  private final StoreOptions options;

  RepositoryScanContext(@NotNull Repository3 repository, @Nullable IndexSnapshot index, @NotNull StoreOptions options) {
    this.repository = repository;
    this.index = index;
    this.options = options;
  }

  @NotNull
  @Override
  public Repository3 getRepository() {
    return repository;
  }

  @Nullable
  @Override
  public IndexSnapshot getIndexSnapshot() {
    return index;
  }

  @NotNull
  @Override
  public ConfigScope2 getConfig() {
    // The config scope comes from the store options' access mode, not from the repository.
    return options.getAccessMode();
  }

  @NotNull
  @Override
  public StoreOptions getStoreOptions() {
    return options;
  }

  @Override
  public boolean isPrecomposeUnicodeSupported() {
    return PlatformFlags.isMacOs();
  }

  @NotNull
  @Override
  public StatOptions getIgnoreSource() {
    return () -> TimestampPrecision.nanos;
  }

  @Nullable
  @Override
  public ProcessCommand getLfsCache() {
    return null;
  }
}
