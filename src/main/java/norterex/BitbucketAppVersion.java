package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The OAuth consumer a refresh token was issued to; its key and secret come from the settings
 * {@code bitbucket.oauth.key} and {@code bitbucket.oauth.secret}.
 */
public enum BitbucketAppVersion {
  V1("bitbucket.oauth.key", "bitbucket.oauth.secret");

  @NotNull
  final String key;
  @NotNull
  final String secret;

  BitbucketAppVersion(@NotNull String keySetting, @NotNull String secretSetting) {
    this.key = Preconditions.checkNotNull(Config.getString(keySetting, "YOUR_CONSUMER_KEY"));
    this.secret = Preconditions.checkNotNull(Config.getString(secretSetting, ""));
  }
}
