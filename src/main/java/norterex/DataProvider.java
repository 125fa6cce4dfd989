package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The repository the active view shows.
 */
public interface DataProvider {
  @NotNull
  Path getRoot();
}
