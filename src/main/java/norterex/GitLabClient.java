/*
 * Calls one GitLab server's REST API v4, sending the account's token as a Bearer authorization, to
 * read the token owner's login and to page through the projects the user is a member of. Static
 * helpers carry out the OAuth authorization-code flow. formatLimit builds the link the browser
 * opens, and the server then redirects to a local port with a code. generateToken trades that code
 * for an access token. Both helpers build the redirect URI with getRedirectUri, because the token
 * request must repeat the redirect URI of the authorize request.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * GitLab's REST API (v4) for one account, and its OAuth token request.
 */
public final class GitLabClient {

  /**
   * The client id comes from the gitlab.oauth.appId setting, or the given default when that
   * setting is absent.
   */
  static final String APP_ID = Preconditions.checkNotNull(Config.getString("gitlab.oauth.appId", "YOUR_APP_ID"));
  private static final int PAGE_SIZE = 50;

  @NotNull
  private final GitLabHost host;
  @NotNull
  private final String baseUrl;
  @Nullable
  private final String authorization;
  @NotNull
  private final ApiClient api;

  public GitLabClient(@NotNull GitLabHost host, @NotNull String path, @NotNull ErrorReporter reporter, @NotNull ApiClient api,
                      @NotNull ServerClient serverClient, @NotNull ProcessContext context) {
    this.host = host;
    // Host URL, path and api/v4/ are joined with no separator added before the path. With an empty
    // path the API root is the host URL plus api/v4/. A path such as "gitlab" first gets a
    // trailing slash, giving the host URL plus gitlab/api/v4/.
    this.baseUrl = host.getUrl() + (path.isEmpty() ? "" : Strings.withTrailing(path, '/')) + "api/v4/";
    // The value is null when the host has no token.
    this.authorization = host.getToken() != null ? "Bearer " + host.getToken() : null;
    this.api = api;
  }

  /**
   * @return the login of the user the token belongs to
   */
  @NotNull
  public String loadLogin() throws IOException {
    final JSONObject user = (JSONObject) ApiClient.readJson(api.send(new URL(baseUrl + "user"), authorization, null));
    return String.valueOf(user.get("username"));
  }

  /**
   * @return the projects the user is a member of, all pages
   */
  @NotNull
  public List<GitLabNode> listProjects() throws IOException {
    final List<GitLabNode> nodes = new ArrayList<>();
    // Paging starts at page "1". GitLab's X-Next-Page header names the next page and is empty on
    // the last one, so the loop ends on an empty or absent header. For example, 120 projects at 50
    // per page take pages 1, 2 and 3.
    String page = "1";
    while (page != null && !page.isEmpty()) {
      final HttpURLConnection connection = api.send(new URL(baseUrl + "projects?membership=true&per_page=" + PAGE_SIZE + "&page=" + page), authorization, null);
      for (Object item : (JSONArray) ApiClient.readJson(connection)) {
        final JSONObject project = (JSONObject) item;
        // The account's protocol picks the clone URL: the SSH one for SSH, else the HTTP(S) one.
        final String url = (String) project.get(host.getProtocol() == Protocol.SSH ? "ssh_url_to_repo" : "http_url_to_repo");
        nodes.add(new GitLabNode(new GitLabProject((String) project.get("name"), (String) project.get("path_with_namespace")), RemoteUrl.parse(url)));
      }
      page = connection.getHeaderField("X-Next-Page");
    }
    return nodes;
  }

  /**
   * @return the link that lets the user authorize the application at the server of {@code gitlab.url}
   */
  @NotNull
  public static String formatLimit(int port) {
    return GitLabHost.forProtocol(Protocol.HTTPS).getUrl() + "oauth/authorize?client_id=" + Strings.urlEncode(APP_ID)
           + "&redirect_uri=" + Strings.urlEncode(getRedirectUri(port)) + "&response_type=code&scope=api";
  }

  /**
   * @return the access token the server gives for the code it redirected with
   */
  @NotNull
  public static String generateToken(@NotNull String code, int port, @NotNull GitLabHost host, @NotNull ServerClient serverClient,
                                     @NotNull ErrorReporter reporter, @NotNull ApiClient api, @NotNull ProcessContext context) throws IOException {
    final String form = "client_id=" + Strings.urlEncode(APP_ID) + "&code=" + Strings.urlEncode(code)
                        + "&grant_type=authorization_code&redirect_uri=" + Strings.urlEncode(getRedirectUri(port));
    // The code exchange goes to the server's oauth/token with no authorization value and the form
    // as the request data.
    final Object token = ((JSONObject) ApiClient.readJson(api.send(new URL(host.getUrl() + "oauth/token"), null, form))).get("access_token");
    // A reply with no access_token, or one that isn't a string, is an error rather than a null
    // token.
    if (!(token instanceof String)) {
      throw new IOException("No access token in the reply of " + host.getUrl());
    }
    return (String) token;
  }

  @NotNull
  private static String getRedirectUri(int port) {
    // The redirect goes to the loopback address on the port of the local listener that waits for
    // the code.
    return "http://127.0.0.1:" + port + "/";
  }
}
