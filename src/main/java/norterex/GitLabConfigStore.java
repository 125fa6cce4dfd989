/*
 * Stores a GitLab account's settings in preferences under four keys (server URL, install path,
 * token and login) and reads them back. The URL goes through writeRef/readRef and the token
 * through writeValue/readValue, while path and login are plain strings. Each getter hands
 * applyToSettings two readers, one for the preferences and one for loaded GitLabSettings. The host
 * and path it returns are what tell accounts apart.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitLab account as stored: the token in the secure store, the rest in the settings.
 */
public final class GitLabConfigStore extends RemoteConfigAdapter implements GitLabDescriptor {

  /**
   * These key names are what existing stored accounts were written under. Changing one leaves
   * earlier values unread.
   */
  private static final String URL = "url";
  private static final String PATH = "path";
  private static final String TOKEN = "token";
  private static final String LOGIN = "login";

  public GitLabConfigStore(@Nullable Preferences config, @NotNull RepositorySpec storage) {
    super(config, storage);
  }

  @NotNull
  @Override
  public String getRemoteName() {
    return "gitlab";
  }

  @Nullable
  public RemoteUrl getUrl() {
    return (RemoteUrl) applyToSettings(prefs -> readRef(URL, (Preferences) prefs), settings -> ((GitLabSettings) settings).getUrl());
  }

  @NotNull
  @Override
  public String getPath() {
    // A missing path reads as the empty string, never null.
    return (String) applyToSettings(prefs -> ((Preferences) prefs).getString(PATH, ""), settings -> ((GitLabSettings) settings).getPath());
  }

  @Nullable
  @Override
  public String getHost() {
    final RemoteUrl url = getUrl();
    // The host includes the port, so two servers on one host with different ports count as
    // different accounts.
    return url != null ? url.getHost(true) : null;
  }

  @NotNull
  @Override
  protected RemoteSettings createSettings(@NotNull Object key) {
    return new GitLabSettings(key);
  }

  @Override
  protected void saveToConfig(@NotNull Preferences prefs, @NotNull RemoteSettings settings) {
    final GitLabSettings account = (GitLabSettings) settings;
    writeRef(URL, account.getUrl(), prefs);
    prefs.putString(PATH, account.getPath());
    writeValue(TOKEN, account.getToken(), prefs);
    prefs.putString(LOGIN, account.getLogin());
  }

  @Override
  protected void copyFromConfig(@NotNull RemoteSettings settings, @NotNull Preferences prefs) {
    final GitLabSettings account = (GitLabSettings) settings;
    account.setUrl(readRef(URL, prefs));
    // A missing path becomes the empty string, matching the getter's default.
    account.setPath(Strings.nullToEmpty(prefs.getString(PATH, null)));
    account.setToken(readValue(TOKEN, prefs));
    // The login is kept by wrapping it in a new ResponseTransform handed to setCallback.
    account.setCallback(new ResponseTransform<>(prefs.getString(LOGIN, null)));
  }

  @Override
  protected void mergeSettings(@NotNull RemoteSettings target, @NotNull RemoteSettings source) {
    final GitLabSettings to = (GitLabSettings) target;
    final GitLabSettings from = (GitLabSettings) source;
    to.setUrl(from.getUrl());
    to.setPath(from.getPath());
    to.setToken(from.getToken());
    // A fresh ResponseTransform is made for the target, so it does not share the source's holder.
    to.setCallback(new ResponseTransform<>(from.getLogin()));
  }
}
