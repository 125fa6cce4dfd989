package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A comment of an Azure DevOps pull request: its pull request, thread and comment id.
 */
public record AzureNode(@NotNull PullRequestId pullRequest, long threadId, long commentId) implements HostedNode {
}
