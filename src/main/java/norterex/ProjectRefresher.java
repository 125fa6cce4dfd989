package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One refresh of a window's hosted repositories, run off the UI thread.
 */
public interface ProjectRefresher {
	/**
	 * @throws ListenerException if the listener was stopped
	 */
	void refresh(@NotNull ProgressMonitor monitor, @NotNull LineListener lineListener) throws ListenerException;
}
