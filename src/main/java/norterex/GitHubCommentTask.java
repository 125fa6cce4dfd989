/*
 * Posts a pull request comment on GitHub for a diff position found by the DiffCommentAdder walk.
 * The posting runs as a callback inside the pull request cache's execute, together with the
 * client.
 */
package norterex;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

class GitHubCommentTask extends DiffCommentAdder {

  final GitHubPullRequestCache executor;
  final PullRequestNode pullRequest;
  final GitHubClient client;
  final PullRequestCommentAction action;

  GitHubCommentTask(PullRequestCommentAction action, GitHubPullRequestCache executor, PullRequestNode pullRequest, GitHubClient client) {
    super();
    this.action = action;
    this.executor = executor;
    this.pullRequest = pullRequest;
    this.client = client;
  }

  @Override
  public boolean addCommentAt(@Nullable final Integer position, final int oldLine, final int newLine, final CommentType type) throws IOException {
    // A null position comes from unchanged lines outside any hunk; returning false makes
    // addComment reject them as not modified.
    if (position == null) {
      return false;
    }
    try {
      executor.execute(s -> {
        final PostedComment comment = s.postComment(pullRequest, action.targetFile, position, action.commentText);

        // keep the comment as posted while checks are pending
        final Collection<RunStatus> checkStates = pullRequest.getCheckStates();
        // While any check is pending the posted comment is returned as is, skipping the error
        // handling below.
        if (checkStates.contains(RunStatus.pending)) {
          return comment;
        }

        String error = comment.getError();
        // On an error the comment is deleted and a reply is posted instead, and that reply must
        // carry no error or checkState throws.
        if (error != null) {
          s.deleteComment(comment.getId());
          final PostedComment reply = s.reply(comment.getId(), pullRequest);
          Preconditions.checkState(reply.getError() == null);
          return reply;
        }
        return comment;
      }, client);
      // addComment reads this true as the line being modified.
      return true;
    } catch (final ApiException e) {
      throw new IOException("Operation cancelled", e);
    }

  }
}
