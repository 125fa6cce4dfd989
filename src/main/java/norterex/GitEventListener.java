package norterex;

import org.jetbrains.annotations.NotNull;

public interface GitEventListener extends CancellationCheck2 {
  GitEventListener NO_OP = new DefaultEventListener();

  void onRepositoryChanged(@NotNull RepositoryChange change);

  void onFileChanged(@NotNull FileChange change, @NotNull FileChangeContext context);

  void onStatusUpdated(@NotNull StatusUpdate update);
}
