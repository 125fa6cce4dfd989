package norterex;

import org.jetbrains.annotations.NotNull;

public final class UrlParser {

  private UrlParser() {
  }

  /**
   * @return the web location of a repository's clone URL: the scheme of an http(s) URL, else https, without user and ".git"
   */
  @NotNull
  public static RemoteUrl parse(@NotNull RemoteUrl url) {
    final boolean web = "http".equals(url.getScheme()) || "https".equals(url.getScheme());
    // A non-http scheme such as ssh becomes https, and a trailing ".git" is dropped from the path.
    return RemoteUrl.parse((web ? url.getScheme() : "https") + "://" + url.getHost(web) + "/" + Strings.removeSuffix(url.getPath(true), ".git"));
  }
}
