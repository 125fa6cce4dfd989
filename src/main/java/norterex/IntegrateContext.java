package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where Integrate runs: the operation queue of the repository window, the action's data and submodule resources.
 */
public interface IntegrateContext {

	@NotNull
	OperationQueue getOperationQueue();

	@NotNull
	ActionData getActionData();

	@Nullable
	SubmoduleCallback getResources();
}
