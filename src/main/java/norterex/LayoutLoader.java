package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs once the view's model has loaded the repository: tells the program (the notifier's {@link #LOADED} event).
 */
final class LayoutLoader {
  static final String LOADED = "repository-loaded";

  private LayoutLoader() {
  }

  static void load(@NotNull GraphLayout layout, @NotNull GraphSettings graphSettings, @NotNull Settings settings, @NotNull RepositoryStorage storage,
                   @NotNull Notifier notifier, @NotNull Executor scheduler, @NotNull ProcessContext processContext) {
    scheduler.execute(() -> notifier.fire(LOADED));
  }
}
