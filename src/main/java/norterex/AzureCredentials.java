package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The token an Azure DevOps account's requests are sent with.
 */
public final class AzureCredentials {
    @NotNull
    private final AzureToken token;
    @NotNull
    private final AzureConfigState config;

    public AzureCredentials(@NotNull AzureToken token, @NotNull AzureConfigState config) {
        this.token = token;
        this.config = config;
    }

    @NotNull
    public AzureToken getToken() {
        return token;
    }

    /**
     * The server refused the token: the cached access token is dropped, so that the next
     * {@link AzureDevOpsApi#getCredentials} asks for a new one.
     */
    public void persist() {
        if (!token.isManual()) {
            config.evictConnection();
        }
    }
}
