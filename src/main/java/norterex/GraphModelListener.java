package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gets each new model of a {@link GraphModel}, in the UI thread.
 */
interface GraphModelListener {
  /**
   * @param doModelRefresh whether the model is a new one (not only a revelation in the current one)
   * @param initialRefresh whether the model comes from a refresh of the repository
   */
  void notifyChanged(@NotNull GraphState model, @NotNull Revelation revelation, boolean doModelRefresh, boolean initialRefresh);
}
