package norterex;

import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the graphs of one refresh are built with: the refs and HEAD of the repository, the row order, the Git-Flow
 * configuration that ranks the lanes, the annotated tags, the stashes, the query runner and the storage of the
 * repository's trees.
 */
final class GraphBuildInfo {
  @NotNull final GraphLayout layout;
  @NotNull final Repository4 repository;
  @NotNull final GraphHead head;
  @NotNull final StoreOptions options;
  @NotNull final SortMode layoutOptions;
  @Nullable final GitFlowConfig branchOptions;
  @NotNull final Map<Ref2, RefInfo2> tagOptions;
  @NotNull final StashProvider stashProvider;
  @NotNull final Storage storage;
  @NotNull volatile RepoQueryRunner queryRunner;

  /**
   * Asks the validator first whether the repository may be shown; it refuses by throwing. The stashes of the previous
   * build info are kept while the stash list is the same; their commits are read when the roots show them.
   */
  @NotNull
  static GraphBuildInfo create(@NotNull GraphLayout layout, @Nullable GraphRoots roots, @NotNull Repository3 repository, @NotNull RefreshContext context,
                               @NotNull GraphBuilder graphBuilder, @Nullable GraphBuildInfo previous, @NotNull RepoOpenValidator validator)
    throws RepoException {
    final Repository4 refs = layout.getRefs();
    final RepoQueryRunner queryRunner = new RepoQueryRunner(repository, context.getOptions());
    validator.update(new HashSet<ObjectKey>(refs.getObjects()), refs.getRefStore(), () -> repository, new TaskMonitor(repository), queryRunner);
    final GraphBuildInfo info = new GraphBuildInfo(layout, refs, new GraphHead(refs.getHead()), context.getOptions(), SortMode.TIME, layout.getGitFlowConfig(),
                                                   Map.of(), StashProvider.read(repository, previous != null ? previous.stashProvider : null),
                                                   graphBuilder.lookup(repository.getLayout()), queryRunner);
    if (roots != null && roots.showStashes()) {
      info.stashProvider.load(repository);
    }
    return info;
  }

  /**
   * Binds the build info to the repository opened anew for the roots: queries read it, and its stashes are read if the
   * roots show them.
   */
  static void update(@NotNull GraphRoots roots, @NotNull Repository3 repository, @NotNull GraphBuildInfo info) throws RepoException {
    info.queryRunner = new RepoQueryRunner(repository, info.options);
    if (roots.showStashes()) {
      info.stashProvider.load(repository);
    }
  }

  private GraphBuildInfo(@NotNull GraphLayout layout, @NotNull Repository4 repository, @NotNull GraphHead head, @NotNull StoreOptions options,
                         @NotNull SortMode layoutOptions, @Nullable GitFlowConfig branchOptions, @NotNull Map<Ref2, RefInfo2> tagOptions,
                         @NotNull StashProvider stashProvider, @NotNull Storage storage, @NotNull RepoQueryRunner queryRunner) {
    this.layout = layout;
    this.repository = repository;
    this.head = head;
    this.options = options;
    this.layoutOptions = layoutOptions;
    this.branchOptions = branchOptions;
    this.tagOptions = tagOptions;
    this.stashProvider = stashProvider;
    this.storage = storage;
    this.queryRunner = queryRunner;
  }
}
