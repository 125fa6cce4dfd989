/*
 * An abstract task, run on a repository with messages, change notification, progress and output,
 * that reports a boolean result.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class UpdateTask {

   boolean recurse = true;

   public abstract boolean execute(@NotNull Repository repository, @NotNull MessageSource messageSource, @NotNull ChangeNotifier changeNotifier, @NotNull ProgressMonitor monitor, @NotNull LineListener out) throws RepoException;
}
