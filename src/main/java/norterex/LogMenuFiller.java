package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a tool bar with the actions for a file at a commit.
 */
@FunctionalInterface
public interface LogMenuFiller {

  /**
   * Adds the actions for part's file at its commit to table.
   */
  void fillMenu(@NotNull MenuBuilder table, @NotNull LogTarget part);
}
