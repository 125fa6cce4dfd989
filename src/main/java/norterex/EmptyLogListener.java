/*
 * Log listener that ignores its arguments and always reports options with both flags false and
 * null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class EmptyLogListener implements LogListener {
    @Override
    @NotNull
    public LogResult updateForNewLog(LogView dv, ProgressMonitor workStatus) {
        LogResult dt = () -> new LogOptions(false, false, null);
        return dt;
    }
}
