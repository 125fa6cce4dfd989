package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a repository as the graph view holds it: its refs and remotes, and its Git-Flow configuration.
 */
public final class GraphLayout {

  private final Repository4 repository;
  @Nullable
  private final GitFlowConfig gitFlowConfig;
  @NotNull
  private final RepoType type;
  private final boolean svn;
  @Nullable
  private final Path path;
  @Nullable
  private final Config2 config;

  public GraphLayout(@NotNull Repository4 repository, @Nullable GitFlowConfig gitFlowConfig) {
    this(repository, gitFlowConfig, RepoType.REGULAR, false, null, null);
  }

  private GraphLayout(@NotNull Repository4 repository, @Nullable GitFlowConfig gitFlowConfig, @NotNull RepoType type, boolean svn, @Nullable Path path,
                      @Nullable Config2 config) {
    this.repository = repository;
    this.gitFlowConfig = gitFlowConfig;
    this.type = type;
    this.svn = svn;
    this.path = path;
    this.config = config;
  }

  /**
   * Reads the refs, the remotes and the Git-Flow configuration of the open repository at {@code location}.
   */
  @NotNull
  static GraphLayout create(@NotNull Path location, @NotNull RepositoryHandle handle, @Nullable WorkingTree workingTree, @NotNull RefreshContext context,
                            @NotNull StoreOptions options, boolean allowSubmodules) throws RepoException {
    final Repository4 refs = Repository4.openWithOptions(handle.getRepository(), options, true, allowSubmodules);
    final Repository facade = new Repository(new CommandContext(location, context), context.getRunner(), options);
    return new GraphLayout(refs, GitFlowConfig.readFromRepository(facade, options), workingTree != null ? RepoType.REGULAR : RepoType.BARE,
                           Repository.isSvnRepository(facade, options), location, handle.getRepository().getConfig2());
  }

  @NotNull
  public Repository4 getRefs() {
    return repository;
  }

  @Nullable
  public Ref2 getCurrentBranch() {
    return repository.getHeadRef();
  }

  /**
   * @return the commit of HEAD, null in a repository without commits
   */
  @Nullable
  public ObjectKey getCommitId() {
    return repository.getHead();
  }

  @Nullable
  public GitFlowConfig getGitFlowConfig() {
    return gitFlowConfig;
  }

  public boolean isSvn() {
    return svn;
  }

  @NotNull
  public RepoType getType() {
    return type;
  }

  @NotNull
  public LayoutKind getKind() {
    return type == RepoType.BARE ? LayoutKind.BARE : LayoutKind.FULL;
  }

  /**
   * @return the repository's location, null for a layout not read from a repository
   */
  @Nullable
  public Path getPath() {
    return path;
  }

  /**
   * @return the repository's Git configuration, null for a layout not read from a repository
   */
  @Nullable
  public Config2 getConfig() {
    return config;
  }

  @NotNull
  public RemoteInfo getRefState() {
    return repository.getRefStore();
  }
}
