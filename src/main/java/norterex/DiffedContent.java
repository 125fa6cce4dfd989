package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The two sides of a file and their differences.
 */
public interface DiffedContent {

  @NotNull
  ContentPath getPath();
}
