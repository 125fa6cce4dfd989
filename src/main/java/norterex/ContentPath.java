/*
 * Wraps a FilePathSpec as a value key. Equality, hash code and text all defer to the wrapped path,
 * so two instances made from equal paths find the same map entry.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The path of a file whose contents the changes view shows.
 */
public final class ContentPath {

  private final FilePathSpec path;

  private ContentPath(@NotNull FilePathSpec path) {
    this.path = path;
  }

  @NotNull
  public static ContentPath of(@NotNull FilePathSpec path) {
    return new ContentPath(path);
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ContentPath other && path.equals(other.path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
