/*
 * A named file pattern, kept in package-visible fields.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class FileFilter {

  final String name;
  final String pattern;

  public FileFilter(@NotNull String name, @NotNull String pattern) {
    this.name = name;
    this.pattern = pattern;
  }
}
