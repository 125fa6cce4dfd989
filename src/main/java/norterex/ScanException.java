/*
 * RepoException subtype for scan failures, carrying a message and an optional cause.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public class ScanException extends RepoException
{
    public ScanException(final String message) {
        super(message);
    }

    public ScanException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
