/*
 * A unit of work run against a QueryContext that returns an untyped result or fails with
 * IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface GitHubQuery {

	Object run(@NotNull QueryContext client) throws IOException;

}
