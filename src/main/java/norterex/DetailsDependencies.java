/*
 * Bundles the issue support, task runner, commit formatter, HTTP client factory, executor and
 * process context handed to a details panel.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * What the details panels read commits with.
 */
final class DetailsDependencies {
  DetailsDependencies(@NotNull IssueSupport issues, @NotNull TaskRunner monitor, @NotNull CommitFormatter formatter, @NotNull HttpClientFactory client,
                      @NotNull Executor executor, @NotNull ProcessContext processContext) {
  }
}
