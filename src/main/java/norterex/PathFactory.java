package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Makes repository paths from the UTF-8 bytes of git objects and the index.
 */
public interface PathFactory {

  @NotNull
  FilePathSpec create(@NotNull byte[] path, int length);
}
