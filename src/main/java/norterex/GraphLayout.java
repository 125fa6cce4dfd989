package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a repository as the graph view holds it: its refs and remotes, and its Git-Flow configuration.
 */
public final class GraphLayout {

  private final Repository4 repository;
  @Nullable
  private final GitFlowConfig gitFlowConfig;

  public GraphLayout(@NotNull Repository4 repository, @Nullable GitFlowConfig gitFlowConfig) {
    this.repository = repository;
    this.gitFlowConfig = gitFlowConfig;
  }

  @NotNull
  public Repository4 getRefs() {
    return repository;
  }

  @Nullable
  public Ref2 getCurrentBranch() {
    return repository.getHeadRef();
  }

  @Nullable
  public GitFlowConfig getGitFlowConfig() {
    return gitFlowConfig;
  }
}
