package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * What the details panels read commits with: the background executor.
 */
final class DetailsDependencies {
  @NotNull private final Executor executor;

  DetailsDependencies(@NotNull IssueSupport issues, @NotNull TaskRunner monitor, @NotNull CommitFormatter formatter, @NotNull HttpClientFactory client,
                      @NotNull Executor executor, @NotNull ProcessContext processContext) {
    this.executor = executor;
  }

  @NotNull
  Executor getExecutor() {
    return executor;
  }
}
