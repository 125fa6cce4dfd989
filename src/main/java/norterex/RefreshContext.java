package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The context one model refresh reads the repository and runs git in (ModelUpdater's; not the built RepoContext).
 */
final class RefreshContext implements ProcessContext {
  @NotNull private final RepoContextSettings settings;

  RefreshContext(@NotNull RepoContextSettings settings) {
    this.settings = settings;
  }

  @NotNull
  StoreOptions getOptions() {
    return settings.options;
  }

  @NotNull
  ProcessRunner getRunner() {
    return settings.runner;
  }
}
