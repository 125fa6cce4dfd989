package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An Azure DevOps pull request.
 */
public record AzureRef(@NotNull PullRequestId id) implements HostedRef {
}
