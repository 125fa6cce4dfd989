package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * GitHub knows no node of the id asked for.
 */
public final class NodeNotFoundException extends GitHubRequestException {
	public NodeNotFoundException(@NotNull String message) {
		super(message);
	}
}
