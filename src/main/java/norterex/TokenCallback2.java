/*
 * A callback with one method that receives a GitHubAccount on success.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TokenCallback2 {
	void success(@NotNull GitHubAccount account);
}
