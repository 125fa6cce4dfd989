package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Compares the lines of a diff result.
 */
public interface DiffComputer {

  /**
   * @throws ProcessException if the watchdog stops the comparison
   */
  @NotNull
  DiffedContent compute(@NotNull Object result, @NotNull LineListener watchdog) throws ProcessException;
}
