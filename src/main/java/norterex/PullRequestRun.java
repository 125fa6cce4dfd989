package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * What GitHubPullRequestCache keeps by node id: a pull request or a comment posted to one.
 */
public interface PullRequestRun {
	@NotNull
	String getId();

	@NotNull
	Date getCreatedAt();
}
