package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a model refresh reads a repository and runs git: the options of the Git executable and the executable itself.
 */
final class RepoContextSettings {
  @NotNull final StoreOptions options;
  @NotNull final ProcessRunner runner;

  @NotNull
  static RepoContextSettings of(@NotNull ProcessCommand git) {
    return new RepoContextSettings(git.getSettings(), git.getEnvironment());
  }

  private RepoContextSettings(@NotNull StoreOptions options, @NotNull ProcessRunner runner) {
    this.options = options;
    this.runner = runner;
  }
}
