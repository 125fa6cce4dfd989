package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Azure DevOps refused the stored OAuth credentials: the account has to be set up again.
 */
public class AzureAuthException extends RepoException {
    public AzureAuthException(@NotNull String message, @NotNull String details) {
        super(message, details);
    }
}
