/*
 * Holds a start path, with a null path turned into an empty string.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class InitialPath {

  final String path;

  public InitialPath(@Nullable String path) {
    this.path = Strings.nullToEmpty(path);
  }
}
