/*
 * A pull request predicate that can also write itself into a query string; involving builds one
 * from a user.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface PullRequestFilter extends QueryStringAppender {

	boolean matches(@NotNull PullRequestNode node);


	static PullRequestFilter involving(@NotNull UserRef userRef) {
		return new InvolvesUserFilter(userRef);
	}
}
