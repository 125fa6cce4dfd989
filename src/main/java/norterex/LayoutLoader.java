package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs once the view's model has loaded the repository; nothing in the program waits for it.
 */
final class LayoutLoader {
  private LayoutLoader() {
  }

  static void load(@NotNull GraphLayout layout, @NotNull GraphSettings graphSettings, @NotNull Settings settings, @NotNull RepositoryStorage storage,
                   @NotNull Notifier notifier, @NotNull Executor scheduler, @NotNull ProcessContext processContext) {
  }
}
