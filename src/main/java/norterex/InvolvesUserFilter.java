/*
 * Matches pull requests whose author, assignees or reviewers include the user. It also appends an
 * involves:login term to a query string, with a leading space so the term can follow earlier text.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

class InvolvesUserFilter implements PullRequestFilter {

	final UserRef user;

	InvolvesUserFilter(UserRef user) {
		this.user = user;
	}

	@Override
	public boolean matches(@NotNull PullRequestNode node) {
		return Objects.equals(user, node.getAuthor())
				|| node.getAssignees().contains(user)
				|| node.getReviewers().contains(user);
	}

	@Override
	public void appendQueryString(@NotNull StringBuilder sb) {
		sb.append(" involves:").append(user.getLogin());
	}

}
