package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository window a {@link GraphModel} works for.
 */
interface Dispatcher {
  /**
   * @return the context in which the window's work runs
   */
  @NotNull
  ProcessContext getUiContext();
}
