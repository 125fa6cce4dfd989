package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * GitHub answered a GraphQL request with errors; the message is theirs.
 */
public class GitHubRequestException extends IOException {
	public GitHubRequestException(@NotNull String message) {
		super(message);
	}
}
