/*
 * Wraps a System.Logger and maps each method onto one level: trace to TRACE, debug to DEBUG, info
 * to INFO, warn to WARNING and error to ERROR. The two is-enabled checks let callers skip building
 * costly messages.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Logger {

    private final System.Logger delegate;

    Logger(@NotNull System.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isTraceEnabled() {
        return delegate.isLoggable(System.Logger.Level.TRACE);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(System.Logger.Level.DEBUG);
    }

    public void trace(@Nullable String message) {
        delegate.log(System.Logger.Level.TRACE, message);
    }

    public void debug(@Nullable String message) {
        delegate.log(System.Logger.Level.DEBUG, message);
    }

    public void debug(@Nullable String message, @Nullable Throwable throwable) {
        delegate.log(System.Logger.Level.DEBUG, message, throwable);
    }

    /**
     * The supplier goes to the delegate as it is, so the message string is built only when DEBUG
     * is loggable.
     */
    public void debug(@NotNull Supplier<String> message) {
        delegate.log(System.Logger.Level.DEBUG, message);
    }

    public void info(@Nullable String message) {
        delegate.log(System.Logger.Level.INFO, message);
    }

    public void warn(@Nullable String message) {
        delegate.log(System.Logger.Level.WARNING, message);
    }

    public void error(@Nullable String message) {
        delegate.log(System.Logger.Level.ERROR, message);
    }

    public void error(@Nullable String message, @Nullable Throwable throwable) {
        delegate.log(System.Logger.Level.ERROR, message, throwable);
    }

    /**
     * The throwable's toString becomes the message, so the entry has text even when the caller
     * gives none.
     */
    public void error(@NotNull Throwable throwable) {
        delegate.log(System.Logger.Level.ERROR, throwable.toString(), throwable);
    }
}
