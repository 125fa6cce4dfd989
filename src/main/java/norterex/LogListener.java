/*
 * Asks a listener for a LogResult about a view, with a monitor for progress.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface LogListener {
  @NotNull
  LogResult updateForNewLog(LogView view, ProgressMonitor monitor);
}
