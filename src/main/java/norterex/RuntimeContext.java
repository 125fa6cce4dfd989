/*
 * Holds a repository environment and a process context, both fixed at construction, and serves the
 * process context as this Dispatcher's UI context.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The window a repository view and its model work for.
 */
public final class RuntimeContext implements Dispatcher {
  @NotNull private final RepoEnvironment environment;
  @NotNull private final ProcessContext processContext;

  public RuntimeContext(@NotNull RepoEnvironment environment, @NotNull ProcessContext processContext) {
    this.environment = environment;
    this.processContext = processContext;
  }

  @NotNull
  @Override
  public ProcessContext getUiContext() {
    // Returns the same instance that was passed to the constructor.
    return processContext;
  }

  @NotNull
  public RepoEnvironment getEnvironment() {
    return environment;
  }
}
