/*
 * Holds an optional settings directory path: INSTANCE carries none, while of wraps the given
 * common directory in a new instance.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The repository's own settings directory, or none.
 */
public final class DefaultSettings {

  /**
   * Shared instance whose directory is null.
   */
  public static final DefaultSettings INSTANCE = new DefaultSettings(null);

  @Nullable
  private final Path directory;

  private DefaultSettings(@Nullable Path directory) {
    this.directory = directory;
  }

  @NotNull
  public static DefaultSettings of(@NotNull Path commonDir) {
    return new DefaultSettings(commonDir);
  }
}
