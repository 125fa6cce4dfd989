package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes a refresh's result in the UI thread.
 */
public interface RefreshCallback {
	/**
	 * @param pullRequests the open pull requests, null if the window has no repository of the service or the refresh failed
	 * @param hasMore      whether the service has more than these
	 * @param error        a message of the failure, if any
	 * @param accountKey   the account the pull requests were read with
	 */
	void onResult(@NotNull ContentSource project, @Nullable Collection<PullRequestNode> pullRequests, boolean hasMore, @Nullable String error,
	              @Nullable String accountKey);
}
