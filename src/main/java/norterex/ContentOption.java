/*
 * Turns a content input stream into some result object, which may be null.
 */
package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentOption {

  @Nullable
  Object consume(@NotNull InputStream stream) throws RepoException;
}
