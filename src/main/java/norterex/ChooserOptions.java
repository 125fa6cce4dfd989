package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChooserOptions {

  @Nullable
  final FileFilter filter;
  final InitialPath initialPath;
  final String title;

  private ChooserOptions(@Nullable FileFilter filter, @NotNull InitialPath initialPath, @NotNull String title) {
    this.filter = filter;
    this.initialPath = initialPath;
    this.title = title;
  }

  @NotNull
  public static ChooserOptions create(@Nullable FileFilter filter, @NotNull InitialPath initialPath, @NotNull String title) {
    return new ChooserOptions(filter, initialPath, title);
  }

  @NotNull
  public String format(@NotNull Path path) {
    return PathUtil.toDisplayString(path);
  }
}
