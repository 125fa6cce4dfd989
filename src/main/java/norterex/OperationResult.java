package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What an operation leaves to show the user when it ends.
 */
public interface OperationResult {

	void show( @NotNull ProcessContext dialogs );
}
