package norterex;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the graphs of one refresh are built with: the refs and HEAD of the repository, the row order, the Git-Flow
 * configuration that ranks the lanes, and the query runner.
 */
final class GraphBuildInfo {
  @NotNull final GraphLayout layout;
  @NotNull final Repository4 repository;
  @NotNull final GraphHead head;
  @NotNull final StoreOptions options;
  @NotNull final SortMode layoutOptions;
  @Nullable final GitFlowConfig branchOptions;
  @NotNull final RepoQueryRunner queryRunner;

  /**
   * Asks the validator first whether the repository may be shown; it refuses by throwing.
   */
  @NotNull
  static GraphBuildInfo create(@NotNull GraphLayout layout, @NotNull Repository3 repository, @NotNull StoreOptions options,
                               @NotNull RepoOpenValidator validator) throws RepoException {
    final Repository4 refs = layout.getRefs();
    final RepoQueryRunner queryRunner = new RepoQueryRunner(repository, options);
    validator.update(new HashSet<ObjectKey>(refs.getObjects()), refs.getRefStore(), () -> repository, new TaskMonitor(repository), queryRunner);
    return new GraphBuildInfo(layout, refs, new GraphHead(refs.getHead()), options, SortMode.TIME, layout.getGitFlowConfig(), queryRunner);
  }

  private GraphBuildInfo(@NotNull GraphLayout layout, @NotNull Repository4 repository, @NotNull GraphHead head, @NotNull StoreOptions options,
                         @NotNull SortMode layoutOptions, @Nullable GitFlowConfig branchOptions, @NotNull RepoQueryRunner queryRunner) {
    this.layout = layout;
    this.repository = repository;
    this.head = head;
    this.options = options;
    this.layoutOptions = layoutOptions;
    this.branchOptions = branchOptions;
    this.queryRunner = queryRunner;
  }
}
