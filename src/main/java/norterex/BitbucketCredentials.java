/*
 * Holds the tokens from a refresh and hands them to an account.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tokens a Bitbucket refresh gave.
 */
public final class BitbucketCredentials {

  @NotNull
  final String accessToken;
  @Nullable
  final String refreshToken;

  BitbucketCredentials(@NotNull String accessToken, @Nullable String refreshToken) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
  }

  @NotNull
  String getToken() {
    return accessToken;
  }

  /**
   * The account takes these tokens.
   */
  void applyTo(@NotNull BitbucketSettings settings) {
    settings.setAccessToken(accessToken);
    // A refresh that gives no new refresh token keeps the account's old one, while the access
    // token is always replaced.
    if (refreshToken != null) {
      settings.setRefreshToken(refreshToken);
    }
  }
}
