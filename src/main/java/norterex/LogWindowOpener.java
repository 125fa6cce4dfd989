package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the log of a repository, limited to a file unless the location is the repository's root, with the filter's
 * commit selected.
 */
public interface LogWindowOpener {

  void openLog(@NotNull FileLocation location, @NotNull CommitFilter filter, @NotNull UiTaskContext context, @NotNull OutputSink output);
}
