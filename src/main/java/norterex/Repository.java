/*
 * Binds a work tree to its command context, process runner and store options. The constructor
 * locates the repository's directories once. The lower-level repository object is opened on first
 * use. The factory methods build commands that share the context and runner, so every command runs
 * in the same work tree. at() derives a sibling repository for another work tree with the same
 * runner and options.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Repository {

  private final CommandContext context;
  private final ProcessRunner runner;
  private final StoreOptions options;
  private final RepositoryLocation location;
  private Repository3 repository;

  public Repository(@NotNull CommandContext context, @NotNull ProcessRunner runner, @NotNull StoreOptions options) {
    this.context = context;
    this.runner = runner;
    this.options = options;
    // The location is fixed at construction. If lookup fails, locate() falls back to a guessed
    // layout.
    this.location = locate(context.getWorkTree(), options.getAccessMode());
  }

  public static boolean isRepository(@NotNull Path directory) {
    try {
      // Returns false both when the located repository does not exist and when lookup fails.
      return RepositoryLocation.locate(directory, ConfigScope2.DEFAULT).exists();
    }
    catch (LookupException e) {
      return false;
    }
  }

  public static boolean isSvnRepository(@NotNull Repository repository, @NotNull StoreOptions options) {
    // True as soon as the repository config has at least one svn-remote subsection.
    return !repository.getConfig().getSubsections("svn-remote").isEmpty();
  }

  @NotNull
  public Path getPath() {
    return context.getWorkTree();
  }

  @NotNull
  public RepositoryLocation getLocation() {
    return location;
  }

  /**
   * @return whether the path is the root of this repository's work tree
   */
  public boolean owns(@NotNull Path root) {
    // Both paths are made absolute and normalized, so "/w/a/../b" matches "/w/b". Symbolic links
    // are not resolved.
    return root.toAbsolutePath().normalize().equals(getPath().toAbsolutePath().normalize());
  }

  public boolean isValid() {
    return location.exists();
  }

  @NotNull
  public GitConfig2 getConfig() {
    // The config comes from the common git directory, so a linked work tree reads the main
    // repository's config.
    return GitConfig2.openRepo(location.getCommonGitDir(), options.getAccessMode());
  }

  @NotNull
  public ConfigScope2 getGlobalConfig() {
    return options.getAccessMode();
  }

  @NotNull
  public StoreOptions getOptions() {
    return options;
  }

  @NotNull
  public synchronized Repository3 getRepository() {
    // The object is opened lazily under the lock, so concurrent callers get the same instance. A
    // failure is rethrown unchecked and nothing is stored, so the next call tries again.
    if (repository == null) {
      try {
        repository = Repository3.open2(getPath(), null, options.getAccessMode());
      }
      catch (RepoException e) {
        throw new StorageException(e);
      }
    }
    return repository;
  }

  @Nullable
  public Ref2 getHead() throws LookupException {
    return (Ref2)getRepository().getIndex(false).first;
  }

  @Nullable
  public ObjectKey getBranchId(@NotNull Ref2 branch) {
    return getRepository().resolveToCommit(branch);
  }

  @NotNull
  CommandContext getContext() {
    return context;
  }

  @NotNull
  public MergeCommand getMergeCommand() {
    return new MergeCommand(context, runner);
  }

  @NotNull
  public UpdateRefCommand getUpdateRefCommand() {
    // The git directory is read from the location each time the supplier is called.
    return new UpdateRefCommand(() -> GitDirectory.of(location.getGitDir()), runner);
  }

  @NotNull
  public UpstreamCommand getSetUpstreamCommand() {
    return new UpstreamCommand(context, runner);
  }

  @NotNull
  ProcessRunner getRunner() {
    return runner;
  }

  @NotNull
  Repository at(@NotNull Path workTree) {
    // RepoSessions uses this to create the object it shares for each path.
    return new Repository(new CommandContext(workTree, context.getProcessContext()), runner, options);
  }

  @NotNull
  public RepoSnapshot getRepoState() throws RepoException {
    // Each call builds and reads a new snapshot.
    return new RepoSnapshot(this);
  }

  @NotNull
  public ListFilter getListFilter() {
    return ListFilter.CHANGED;
  }

  @NotNull
  public CheckoutCommand getCheckout() {
    return new CheckoutCommand(context, runner);
  }

  @NotNull
  public BranchResetCommand getBranchUpdater() {
    return new BranchResetCommand(context, runner);
  }

  @NotNull
  public FastForwardCommand getFastForwarder() {
    return new FastForwardCommand(context, runner);
  }

  @NotNull
  public SvnExternalsCommand getSubmoduleUpdater() {
    return new SvnExternalsCommand(context, runner, this);
  }

  @NotNull
  public FetchCommand getFetcher() {
    return new FetchCommand(context, runner, this, options);
  }

  @NotNull
  public CommitCommand getCommits() {
    return new CommitCommand(runner);
  }

  @NotNull
  public BranchCommand getBranches() {
    return new BranchCommand(runner);
  }

  @NotNull
  public ResetCommand getResetCommand() {
    return new ResetCommand(runner);
  }

  @NotNull
  public TagCommand getTags() {
    return new TagCommand(getPath(), runner, context.getTempFiles());
  }

  @NotNull
  public SubmoduleCommand getSubmodules() {
    return new SubmoduleCommand(context, runner, this, options);
  }

  @NotNull
  public WorkingTree getWorkingTree() {
    return new WorkingTree(getPath(), options);
  }

  @NotNull
  static RepositoryLocation locate(@NotNull Path workTree, @NotNull ConfigScope2 scope) {
    try {
      return RepositoryLocation.locate(workTree, scope);
    }
    catch (LookupException e) {
      // The fallback takes the normalized root and its .git subdirectory, so "/w/x/../y" gives
      // "/w/y" and "/w/y/.git".
      final Path root = workTree.toAbsolutePath().normalize();
      return RepositoryLocation.create(root, root.resolve(".git"), root.resolve(".git"), root, scope, null);
    }
  }
}
