/*
 * Maps a GitHub account between a Preferences node and a GitHubAccount object. copyFromConfig and
 * saveToConfig use the same keys for account, password, token scopes, root URL and SSL client
 * certificate plus its password, so a save followed by a load keeps those values. mergeSettings
 * copies every one of those fields from one account to another. The getters hand applyToSettings
 * two readers, one for preferences and one for a loaded account.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitHubProvider extends RemoteConfigAdapter implements GitHubSettings {

  public GitHubProvider(@Nullable final Preferences ye, @NotNull RepositorySpec store) {
    super(ye, store);
  }

  @NotNull
  @Override
  public String getRemoteName() {
    // This name is the key GitHubOperationBase uses to look up GitHub providers.
    return "github";
  }

  @Nullable
  @Override
  public RemoteUrl getRootUrl() {
    return (RemoteUrl) applyToSettings(
        (Function<Preferences, RemoteUrl>) ye -> readRef("rootUrl", ye),
        (Function<GitHubAccount, RemoteUrl>) mz -> mz.getRootUrl());
  }

  @Nullable
  @Override
  public String getAccount() {
    return (String) applyToSettings(
        (Function<Preferences, String>) ye -> ye.getString("account", null),
        (Function<GitHubAccount, String>) mz -> mz.getAccount());
  }

  @NotNull
  @Override
  protected RemoteSettings createSettings(@NotNull final Object defaultValue) {
    return new GitHubAccount(defaultValue);
  }

  @Override
  protected void copyFromConfig(@NotNull final RemoteSettings jg, @NotNull final Preferences ye) {
    final GitHubAccount mz = (GitHubAccount) jg;

    final String legacyKey = "domain";
    final RemoteUrl rootUrl = readRef("rootUrl", ye);
    // When "account" is absent, the older "domain" key is read instead, and null results if
    // neither is set. saveToConfig writes only "account", so a later save stores the value under
    // the current key.
    final String value = ye.getString("account", ye.getString(legacyKey, null));

    mz.setAccount(value);
    mz.setRootUrl(rootUrl);

    mz.setSslClientCertificate(Preferences.readPath("sslClientCertificate", ye));
    mz.setSslClientCertificatePassword(readValue("sslClientCertificatePassword", ye));

    // The token, stored under "password", and its scopes are always set together.
    mz.setCredentials(
        readValue("password", Preconditions.checkNotNull(ye)),
        ye.getString("tokenScopes", null));
  }

  @Override
  protected void saveToConfig(@NotNull final Preferences ye, @NotNull final RemoteSettings jg) {
    final GitHubAccount mz = (GitHubAccount) jg;
    PreferenceUtil.putString("account", mz.getAccount(), ye);
    // The token is written through writeValue, the same helper copyFromConfig's readValue pairs
    // with, and the scopes are written as a plain string.
    writeValue("password", mz.getToken(), ye);
    PreferenceUtil.putString("tokenScopes", mz.getTokenScopes(), ye);

    final RemoteUrl rootUrl = mz.getRootUrl();
    writeRef("rootUrl", rootUrl, ye);

    Preferences.writePath("sslClientCertificate", mz.getSslClientCertificate(), ye);
    writeValue("sslClientCertificatePassword", mz.getSslClientCertificatePassword(), ye);
  }

  @Override
  protected void mergeSettings(@NotNull final RemoteSettings jg, @NotNull final RemoteSettings src) {
    final GitHubAccount trg = (GitHubAccount) jg;
    final GitHubAccount from = (GitHubAccount) src;
    trg.setAccount(from.getAccount());
    trg.setRootUrl(from.getRootUrl());
    trg.setSslClientCertificate(from.getSslClientCertificate());
    trg.setSslClientCertificatePassword(from.getSslClientCertificatePassword());
    // Token and scopes are copied together, matching how copyFromConfig sets them.
    trg.setCredentials(from.getToken(), from.getTokenScopes());
  }
}
