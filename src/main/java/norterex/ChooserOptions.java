/*
 * Holds what a file chooser needs: an optional filter or a custom chooser factory, the initial
 * path and the title. The chooser-factory variant never carries a filter.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChooserOptions {

  /**
   * Null means no filtering; it is always null when a chooser factory is given.
   */
  @Nullable
  final FileFilter filter;
  final InitialPath initialPath;
  final String title;
  @Nullable
  final FileChooserFactory chooser;

  private ChooserOptions(@Nullable FileFilter filter, @NotNull InitialPath initialPath, @NotNull String title, @Nullable FileChooserFactory chooser) {
    this.filter = filter;
    this.initialPath = initialPath;
    this.title = title;
    this.chooser = chooser;
  }

  @NotNull
  public static ChooserOptions create(@Nullable FileFilter filter, @NotNull InitialPath initialPath, @NotNull String title) {
    return new ChooserOptions(filter, initialPath, title, null);
  }

  /**
   * Choose opens this chooser instead of the file dialog.
   */
  @NotNull
  public static ChooserOptions create(@NotNull FileChooserFactory chooser, @NotNull InitialPath initialPath, @NotNull String title) {
    return new ChooserOptions(null, initialPath, title, chooser);
  }

  @NotNull
  public String format(@NotNull Path path) {
    // Paths are shown in PathUtil's display form rather than by toString.
    return PathUtil.toDisplayString(path);
  }
}
