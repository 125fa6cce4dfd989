package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Owns a background task for the window of the given context.
 */
public final class ProgressReporter implements TaskOwner {

  private final ProcessContext context;

  public ProgressReporter(@NotNull ProcessContext context) {
    this.context = context;
  }

  @NotNull
  @Override
  public ProcessContext getProcessContext() {
    return context;
  }
}
