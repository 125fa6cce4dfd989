package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An OAuth access token kept in memory until it expires.
 */
public final class AccessTokenCache {
    @NotNull
    private final String token;
    private final long expiry;

    /**
     * @param expiry the time it expires, in milliseconds since the epoch
     */
    public AccessTokenCache(@NotNull String token, long expiry) {
        this.token = token;
        this.expiry = expiry;
    }

    @NotNull
    public String getToken() {
        return token;
    }

    public long getExpiry() {
        return expiry;
    }
}
