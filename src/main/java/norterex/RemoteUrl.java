package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteUrl {
  private static final Pattern URL = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*)://([^/]*)(.*)");
  /**
   * The host needs at least two characters, so "C:/x" is not scp-like and becomes a local path.
   */
  private static final Pattern SCP = Pattern.compile("(?:([^@/]+)@)?([^:/]{2,}):(.*)");

  @Nullable private final String scheme;
  @Nullable private final String user;
  @Nullable private final String host;
  /**
   * -1 means no port was given.
   */
  private final int port;
  @NotNull private final String path;
  private final boolean scp;

  private RemoteUrl(@Nullable String scheme, @Nullable String user, @Nullable String host, int port, @NotNull String path, boolean scp) {
    this.scheme = scheme;
    this.user = user;
    this.host = host;
    this.port = port;
    this.path = path;
    this.scp = scp;
  }

  @NotNull
  public static RemoteUrl parse(@NotNull String text) {
    final Matcher url = URL.matcher(text);
    if (url.matches()) {
      String hostPort = url.group(2);
      // The last @ splits user from host, so "u:p@h" keeps "u:p" as the user.
      final int at = hostPort.lastIndexOf('@');
      final String user = at >= 0 ? hostPort.substring(0, at) : null;
      hostPort = hostPort.substring(at + 1);
      int port = -1;
      final int colon = hostPort.lastIndexOf(':');
      // The port is taken only after a colon that follows any ']' and is followed by digits. So
      // "[::1]:22" gives port 22, and "h:" keeps its colon in the host.
      if (colon > hostPort.lastIndexOf(']') && colon < hostPort.length() - 1
          && hostPort.substring(colon + 1).chars().allMatch(Character::isDigit)) {
        port = Integer.parseInt(hostPort.substring(colon + 1));
        hostPort = hostPort.substring(0, colon);
      }
      return new RemoteUrl(url.group(1), user, hostPort.isEmpty() ? null : hostPort, port, url.group(3), false);
    }
    final Matcher scp = SCP.matcher(text);
    if (scp.matches()) {
      return new RemoteUrl(null, scp.group(1), scp.group(2), -1, scp.group(3), true);
    }
    // When neither pattern matches, the whole text is the path and the URL counts as local.
    return new RemoteUrl(null, null, null, -1, text, false);
  }

  @NotNull
  public static RemoteUrl create(@Nullable String scheme, @Nullable String user, @Nullable String host, @NotNull String path, boolean scp) {
    return new RemoteUrl(scheme, user, host, -1, path, scp);
  }

  @Nullable
  public static RemoteUrl resolve(@NotNull RemoteUrl base, @NotNull String relative) {
    String path = base.path;
    String rest = relative;
    // Each ./ is dropped, and each ../ removes the last path segment, e.g. base "/org/repo" with
    // "../other" gives "/org/other".
    while (rest.startsWith("./") || rest.startsWith("../")) {
      if (rest.startsWith("./")) {
        rest = rest.substring(2);
        continue;
      }
      if (path.isEmpty()) {
        // Going above an empty path has no result, so null is returned.
        return null;
      }
      // With no slash left, the whole remaining segment is dropped and the path becomes empty.
      path = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
      rest = rest.substring(3);
    }
    path = path.isEmpty() || path.endsWith("/") ? path + rest : path + "/" + rest;
    return new RemoteUrl(base.scheme, base.user, base.host, base.port, path, base.scp);
  }

  @Nullable
  public String getScheme() {
    return scheme;
  }

  @Nullable
  public String getUser() {
    return user;
  }

  @Nullable
  public String getHost(boolean withPort) {
    // The port is appended only when known, e.g. host "h" with port 8080 gives "h:8080".
    return withPort && host != null && port >= 0 ? host + ":" + port : host;
  }

  @NotNull
  public String getPath(boolean trimSlashes) {
    return trimSlashes ? FilePathSpec.parse(path).getPath() : path;
  }

  /**
   * @return the path of a URL of a host, null for a local path
   */
  @Nullable
  public RemotePath getPathSpec() {
    return isLocalPath() ? null : new RemotePath(path);
  }

  public boolean isLocalPath() {
    return scheme == null && host == null;
  }

  @NotNull
  public String format(boolean withPassword) {
    if (isLocalPath()) {
      return path;
    }
    final StringBuilder sb = new StringBuilder();
    if (!scp) {
      sb.append(scheme).append("://");
    }
    if (user != null) {
      // Without withPassword, the text after the user's first colon is dropped, so "u:p" prints as
      // "u".
      final int colon = user.indexOf(':');
      sb.append(withPassword || colon < 0 ? user : user.substring(0, colon)).append('@');
    }
    if (host != null) {
      sb.append(getHost(true));
    }
    if (scp) {
      return sb.append(':').append(path).toString();
    }
    return sb.append(path.isEmpty() || path.startsWith("/") ? "" : "/").append(path).toString();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RemoteUrl && ((RemoteUrl)obj).format(true).equals(format(true));
  }

  @Override
  public int hashCode() {
    return format(true).hashCode();
  }

  @Override
  public String toString() {
    return format(false);
  }
}
