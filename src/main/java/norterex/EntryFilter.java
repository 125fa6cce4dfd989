package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the clean filter (filter.&lt;name&gt;.clean) a file's attributes name.
 */
public interface EntryFilter {

  @NotNull
  byte[] clean(@NotNull String filterName, @NotNull FilePathSpec path, @NotNull byte[] content) throws IOException;
}
