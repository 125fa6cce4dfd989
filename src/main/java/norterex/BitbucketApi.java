/*
 * Talks to Bitbucket Cloud for one account. Static helpers build the OAuth authorize URL with a
 * loopback redirect, post token requests authenticated as the app's consumer and refresh an access
 * token. An instance sends Bearer-authenticated GETs through ApiClient to read the user and the
 * repositories. The web and API base URLs come from configuration with a trailing slash added, so
 * paths can be appended directly. listRepositories follows the paged API until no next link
 * remains, and toRepository turns each repository's JSON into owner, name and the clone URL of the
 * chosen protocol.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Bitbucket Cloud: its OAuth token requests at {@code bitbucket.url} and its REST API (2.0) at {@code bitbucket.apiUrl}.
 */
public final class BitbucketApi {

  static final String WEB_URL = Strings.withTrailing(Preconditions.checkNotNull(Config.getString("bitbucket.url", "https://bitbucket.org/")), '/');
  static final String API_URL = Strings.withTrailing(Preconditions.checkNotNull(Config.getString("bitbucket.apiUrl", "https://api.bitbucket.org/")), '/');
  public static final BitbucketAppVersion defaultVersion = BitbucketAppVersion.V1;
  private static final int PAGE_SIZE = 50;

  private final BitbucketConnection connection;
  private final BitbucketCredentials credentials;
  private final ApiClient api;

  public BitbucketApi(@NotNull BitbucketConnection connection, @NotNull BitbucketCredentials credentials, @NotNull ErrorReporter reporter,
                      @NotNull ApiClient api, @NotNull ServerClient serverClient, @NotNull ProcessContext context) {
    this.connection = connection;
    this.credentials = credentials;
    this.api = api;
  }

  @NotNull
  public static String getAuthorizeUrl(@NotNull BitbucketAppVersion version, int port) {
    return WEB_URL + "site/oauth2/authorize?client_id=" + Strings.urlEncode(version.key) + "&response_type=code&redirect_uri="
           + Strings.urlEncode(getRedirectUri(port));
  }

  @NotNull
  public static String getRedirectUri(int port) {
    return "http://127.0.0.1:" + port + "/";
  }

  /**
   * Posts a token request as the consumer of the given version.
   */
  @NotNull
  public static JSONObject requestToken(@NotNull URL url, @NotNull String form, @NotNull BitbucketAppVersion version, @NotNull ServerClient serverClient,
                                        @NotNull ErrorReporter reporter, @NotNull ApiClient api, @NotNull ProcessContext context) throws IOException {
    // The consumer authenticates with HTTP Basic of key:secret in Base64, while the form carries
    // the grant itself.
    final String client = Base64.getEncoder().encodeToString((version.key + ":" + version.secret).getBytes(StandardCharsets.UTF_8));
    return (JSONObject) ApiClient.readJson(api.send(url, "Basic " + client, form));
  }

  /**
   * Gets a new access token for the account's refresh token. With a callback, the account takes the new tokens and
   * the callback runs.
   */
  @NotNull
  public static BitbucketCredentials refreshAccessToken(@NotNull BitbucketSettings settings, @NotNull ServerClient serverClient, @NotNull ApiClient api,
                                                        @NotNull ErrorReporter reporter, @NotNull ProcessContext context, @Nullable Runnable onRefreshed) throws IOException {
    // An account with no recorded app version falls back to defaultVersion, V1.
    final BitbucketAppVersion version = settings.getAppVersion() != null ? settings.getAppVersion() : defaultVersion;
    // A missing refresh token goes out as an empty value instead of failing here.
    final JSONObject reply = requestToken(new URL(WEB_URL + "site/oauth2/access_token"),
                                          "grant_type=refresh_token&refresh_token=" + Strings.urlEncode(Strings.nullToEmpty(settings.getRefreshToken())),
                                          version, serverClient, reporter, api, context);
    // A reply without a string access_token is an error. refresh_token may be absent and is then
    // null in the new credentials.
    if (!(reply.get("access_token") instanceof String accessToken)) {
      throw new IOException("No access token in the reply of " + WEB_URL);
    }
    final BitbucketCredentials credentials = new BitbucketCredentials(accessToken, (String) reply.get("refresh_token"));
    // Without a callback the settings stay unchanged, and only the returned credentials carry the
    // new tokens.
    if (onRefreshed != null) {
      credentials.applyTo(settings);
      onRefreshed.run();
    }
    return credentials;
  }

  @NotNull
  BitbucketCredentials getCredentials() {
    return credentials;
  }

  /**
   * @return the user the access token belongs to
   */
  @NotNull
  JSONObject getUser() throws IOException {
    return (JSONObject) ApiClient.readJson(get(API_URL + "2.0/user"));
  }

  /**
   * @return the repositories the user is a member of, all pages
   */
  @NotNull
  List<BitbucketRepositoryRef> listRepositories(@NotNull Protocol protocol) throws IOException {
    final List<BitbucketRepositoryRef> repositories = new ArrayList<>();
    // Asks for 50 per page. Each page's next link already holds the query and is followed until a
    // page has none, so 120 repositories take three requests.
    String next = API_URL + "2.0/repositories?role=member&pagelen=" + PAGE_SIZE;
    while (next != null) {
      final JSONObject page = (JSONObject) ApiClient.readJson(get(next));
      for (Object value : (JSONArray) page.get("values")) {
        repositories.add(toRepository((JSONObject) value, protocol));
      }
      next = (String) page.get("next");
    }
    return repositories;
  }

  @NotNull
  BitbucketRepositoryRef getRepository(@NotNull BitbucketRepo repository, @NotNull Protocol protocol) throws IOException {
    try {
      return toRepository((JSONObject) ApiClient.readJson(get(API_URL + "2.0/repositories/" + Strings.urlEncode(repository.getOwner()) + "/"
                                                              + Strings.urlEncode(repository.getName()))), protocol);
    }
    catch (IOException e) {
      // The error is rethrown with connection.webUrl in its message, keeping the original as the
      // cause.
      throw new IOException("Could not look up " + connection.webUrl + ": " + e.getMessage(), e);
    }
  }

  @NotNull
  private HttpURLConnection get(@NotNull String url) throws IOException {
    return api.send(new URL(url), "Bearer " + credentials.accessToken, null);
  }

  @NotNull
  private static BitbucketRepositoryRef toRepository(@NotNull JSONObject json, @NotNull Protocol protocol) throws IOException {
    // A limit of 2 keeps further slashes in the name: "team/repo" gives owner "team" and name
    // "repo". Without a slash both owner and name are the whole string, since fullName.length - 1
    // is then 0.
    final String[] fullName = String.valueOf(json.get("full_name")).split("/", 2);
    // Only the ssh or the https clone link is looked for. A repository lacking the chosen one
    // throws an IOException, which in listRepositories aborts the whole listing.
    final String linkName = protocol == Protocol.SSH ? "ssh" : "https";
    for (Object link : (JSONArray) ((JSONObject) json.get("links")).get("clone")) {
      if (linkName.equals(((JSONObject) link).get("name"))) {
        return new BitbucketRepositoryRef(new BitbucketRepo(fullName[0], fullName[fullName.length - 1]), RemoteUrl.parse((String) ((JSONObject) link).get("href")));
      }
    }
    throw new IOException("No " + linkName + " clone link for " + json.get("full_name"));
  }
}
