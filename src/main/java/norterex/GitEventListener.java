package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Receives repository, file and status events. NO_OP ignores them all and takes its cancellation
 * state from LineListener.NONE.
 */
public interface GitEventListener extends CancellationCheck2 {
  GitEventListener NO_OP = new DefaultEventListener();

  void onRepositoryChanged(@NotNull StatusChange change);

  void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode context);

  void onStatusUpdated(@NotNull StatusNote update);
}
