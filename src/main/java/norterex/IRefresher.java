package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Brings a part of a model up to date that a model refresh with files leaves to it, after the refresh.
 */
interface IRefresher {
  @NotNull
  String getName();

  /**
   * @return what the refresher works from, read in the UI thread; null skips the refresher
   */
  @Nullable
  Object getBaseState(@NotNull GraphState model);

  /**
   * Runs in the background.
   *
   * @return the new model and whether the refreshers are to run again on it, null when nothing changed
   */
  @Nullable
  Pair refresh(@NotNull GraphState current, @NotNull Object initial, @NotNull RefreshOptions parameters, @NotNull Cancellation cancellation)
    throws RepoException;
}
