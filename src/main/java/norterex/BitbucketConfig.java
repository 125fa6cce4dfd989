/*
 * Maps a Bitbucket account between its in-memory BitbucketSettings and stored Preferences:
 * saveToConfig writes each field, copyFromConfig reads them back, and mergeSettings copies one
 * settings object onto another. The two tokens go through writeValue and readValue, while owner,
 * account name and app version are plain strings under the keys below. The getters hand
 * applyToSettings both a read from the preferences and a read from the settings object.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Bitbucket account as stored: the tokens in the secure store, the rest in the settings.
 */
public final class BitbucketConfig extends RemoteConfigAdapter implements BitbucketDescriptor {

  /**
   * Preference keys; renaming one makes accounts saved under the old key read back as null.
   */
  private static final String REFRESH_TOKEN = "refreshToken";
  private static final String ACCESS_TOKEN = "accessToken";
  private static final String OWNER = "owner";
  private static final String ACCOUNT_NAME = "accountName";
  private static final String APP_VERSION = "appVersion";

  public BitbucketConfig(@Nullable Preferences config, @NotNull RepositorySpec storage) {
    super(config, storage);
  }

  @NotNull
  @Override
  public String getRemoteName() {
    return "bitbucket";
  }

  @Nullable
  @Override
  public String getOwner() {
    return (String) applyToSettings(prefs -> ((Preferences) prefs).getString(OWNER, null), settings -> ((BitbucketSettings) settings).getOwner());
  }

  @Nullable
  public String getAccountName() {
    return (String) applyToSettings(prefs -> ((Preferences) prefs).getString(ACCOUNT_NAME, null), settings -> ((BitbucketSettings) settings).getAccountName());
  }

  @NotNull
  @Override
  protected RemoteSettings createSettings(@NotNull Object key) {
    return new BitbucketSettings(key);
  }

  @Override
  protected void saveToConfig(@NotNull Preferences prefs, @NotNull RemoteSettings settings) {
    final BitbucketSettings account = (BitbucketSettings) settings;
    writeValue(REFRESH_TOKEN, account.getRefreshToken(), prefs);
    writeValue(ACCESS_TOKEN, account.getAccessToken(), prefs);
    prefs.putString(OWNER, account.getOwner());
    prefs.putString(ACCOUNT_NAME, account.getAccountName());
    // The enum constant's name is stored, so a renamed constant won't be found on load; a missing
    // version is stored as null.
    prefs.putString(APP_VERSION, account.getAppVersion() != null ? account.getAppVersion().name() : null);
  }

  @Override
  protected void copyFromConfig(@NotNull RemoteSettings settings, @NotNull Preferences prefs) {
    final BitbucketSettings account = (BitbucketSettings) settings;
    account.setRefreshToken(readValue(REFRESH_TOKEN, prefs));
    account.setAccessToken(readValue(ACCESS_TOKEN, prefs));
    account.setOwner(prefs.getString(OWNER, null));
    account.setAccountName(prefs.getString(ACCOUNT_NAME, null));
    final String version = prefs.getString(APP_VERSION, null);
    // Matches the stored name against each constant; a null or unknown name matches none and
    // leaves the account's version as it was.
    for (BitbucketAppVersion value : BitbucketAppVersion.values()) {
      if (value.name().equals(version)) {
        account.setVersion(value);
      }
    }
  }

  @Override
  protected void mergeSettings(@NotNull RemoteSettings target, @NotNull RemoteSettings source) {
    final BitbucketSettings to = (BitbucketSettings) target;
    final BitbucketSettings from = (BitbucketSettings) source;
    // Every field is copied as is, nulls included, so the target ends up equal to the source
    // rather than merely filled in.
    to.setRefreshToken(from.getRefreshToken());
    to.setAccessToken(from.getAccessToken());
    to.setOwner(from.getOwner());
    to.setAccountName(from.getAccountName());
    to.setVersion(from.getAppVersion());
  }
}
