/*
 * A deferred call that performs one request and returns a non-null result.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface GitHubRequest {
	@NotNull Object apply() throws IOException;
}
