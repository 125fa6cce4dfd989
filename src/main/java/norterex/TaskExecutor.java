/*
 * Abstraction for running a background task under a named, described action.
 */
package norterex;

public interface TaskExecutor
{
	void execute(String actionName, String actionDescription, BackgroundTask task);
}
