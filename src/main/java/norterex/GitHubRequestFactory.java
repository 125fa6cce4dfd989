/*
 * Builds a GitHubRequest from a RequestBuilder; building can itself fail with IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface GitHubRequestFactory {
	GitHubRequest build(@NotNull RequestBuilder builder) throws IOException;
}
