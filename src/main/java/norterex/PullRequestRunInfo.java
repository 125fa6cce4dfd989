package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run that belongs to a pull request: its name beside the id and creation time.
 */
public interface PullRequestRunInfo extends PullRequestRun {
	@NotNull
	String getName();
}
