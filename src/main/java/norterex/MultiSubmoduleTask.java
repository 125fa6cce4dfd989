/*
 * Holds a list of submodule paths and hands it, together with the repository and the message,
 * event, progress and output objects, to the subclass's unregister step. Whatever continuation
 * that step returns, null included, run returns as is.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change to several submodules of a repository, run in the background.
 */
abstract class MultiSubmoduleTask {
    private final List paths;

    protected MultiSubmoduleTask(@NotNull Collection paths) {
        // Copies the paths, so later changes to the caller's collection don't reach the task.
        this.paths = new ArrayList(paths);
    }

    @Nullable
    final UiContinuation run(@NotNull Repository repo, @NotNull MessageSource messageSource, @NotNull EventSink eventSink, @NotNull ProgressMonitor monitor, @NotNull LineListener out) throws RepoException {
        return unregister(paths, repo, messageSource, eventSink, monitor, out);
    }

    @Nullable
    protected abstract UiContinuation unregister(List paths, Repository repo, MessageSource messageSource, EventSink eventSink, ProgressMonitor monitor, LineListener out) throws RepoException;
}
