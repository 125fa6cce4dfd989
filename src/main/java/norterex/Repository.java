package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class Repository {

  private final CommandContext context;
  private final ProcessRunner runner;
  private final StoreOptions options;
  private final RepositoryLocation location;

  public Repository(@NotNull CommandContext context, @NotNull ProcessRunner runner, @NotNull StoreOptions options) {
    this.context = context;
    this.runner = runner;
    this.options = options;
    this.location = locate(context.getWorkTree(), options.getAccessMode());
  }

  public static boolean isRepository(@NotNull Path directory) {
    try {
      return RepositoryLocation.locate(directory, ConfigScope2.DEFAULT).exists();
    }
    catch (LookupException e) {
      return false;
    }
  }

  public static boolean isSvnRepository(@NotNull Repository repository, @NotNull StoreOptions options) {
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

  public boolean isValid() {
    return location.exists();
  }

  @NotNull
  public GitConfig2 getConfig() {
    return GitConfig2.openRepo(location.getCommonGitDir(), options.getAccessMode());
  }

  @NotNull
  public ConfigScope2 getGlobalConfig() {
    return options.getAccessMode();
  }

  @NotNull
  public FetchCommand getFetcher() {
    return new FetchCommand(context, runner, this, options);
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
  private static RepositoryLocation locate(@NotNull Path workTree, @NotNull ConfigScope2 scope) {
    try {
      return RepositoryLocation.locate(workTree, scope);
    }
    catch (LookupException e) {
      final Path root = workTree.toAbsolutePath().normalize();
      return RepositoryLocation.create(root, root.resolve(".git"), root.resolve(".git"), root, scope, null);
    }
  }
}
