/*
 * The title an operation gives its progress monitor and its error dialog.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record OperationTitle( @NotNull String title ) {
}
