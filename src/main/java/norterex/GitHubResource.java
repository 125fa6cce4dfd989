/*
 * Binds a base path to a GitHubConnection. Each fetch appends the request string directly to that
 * path and sends it through a newly created client. For example, path A/ and request b fetch A/b.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GitHubResource {

	private final @NotNull String path;
	private final @NotNull GitHubConnection connection;

	public GitHubResource(final @NotNull String path, final @NotNull GitHubConnection connection) {
		this.path = path;
		this.connection = connection;
	}

	public Object fetch(final @NotNull String request, final @Nullable Class expectedType) {
		return connection.createClient().fetch(path + request, expectedType);
	}

}
