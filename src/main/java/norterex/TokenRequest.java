package norterex;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * GitHub's tokens: through the OAuth application ({@code github.oauth.clientId}) the link the user authorizes at and the
 * exchange of the code GitHub redirects with; from a GitHub Enterprise server a token for a login and password.
 */
final class TokenRequest {
	private static final String SCOPES = "repo read:org";

	@NotNull
	private final GitHubConnection2 connection;
	@NotNull
	private final ErrorReporter settings;
	@NotNull
	private final ApiClient api;
	@NotNull
	private final ServerClient serverClient;
	@NotNull
	private final MessageBundle messages;
	@NotNull
	private final ProcessContext context;

	TokenRequest(@NotNull GitHubConnection2 connection, @NotNull ErrorReporter settings, @NotNull ApiClient api, @NotNull ServerClient serverClient,
	             @NotNull MessageBundle messages, @NotNull ProcessContext context) {
		this.connection = connection;
		this.settings = settings;
		this.api = api;
		this.serverClient = serverClient;
		this.messages = messages;
		this.context = context;
	}

	@NotNull
	static String getClientId() {
		return Preconditions.checkNotNull(Config.getString("github.oauth.clientId", "YOUR_CLIENT_ID"));
	}

	/**
	 * @return the link at which the user grants the application access, GitHub redirecting to the local port
	 */
	@NotNull
	static String buildAuthorizationUrl(@NotNull GitHubConnection2 connection, int port) {
		return connection.getBaseUrl().format(false) + "login/oauth/authorize?client_id=" + Strings.urlEncode(getClientId())
		       + "&redirect_uri=" + Strings.urlEncode("http://127.0.0.1:" + port + "/") + "&scope=" + Strings.urlEncode(SCOPES);
	}

	/**
	 * @return the access token and the refresh token, if GitHub gives one
	 */
	@NotNull
	static Pair<String, String> exchangeToken(@NotNull String code, @NotNull GitHubConnection2 connection, @NotNull ServerClient serverClient,
	                                          @NotNull ErrorReporter settings, @NotNull ApiClient api, @NotNull ProcessContext context) throws IOException {
		final URL url = new URL(connection.getBaseUrl().format(false) + "login/oauth/access_token");
		final JSONObject answer = (JSONObject) ApiClient.readJson(api.send(url, null, "client_id=" + Strings.urlEncode(getClientId()) + "&code=" + Strings.urlEncode(code)));
		final String token = JsonAccess.getOptional(answer, "access_token", String.class);
		if (token == null) {
			throw new IOException(String.valueOf(answer.getOrDefault("error_description", "No access token in the answer of " + url)));
		}
		return new Pair<>(token, JsonAccess.getOptional(answer, "refresh_token", String.class));
	}

	/**
	 * @return a new token of the Enterprise server for the login
	 * @throws IOException with the server's message if it refuses the login and password
	 */
	@NotNull
	String fetch(@NotNull String login, @Nullable String password) throws IOException {
		final RestClientBase client = new GitHubRestClient(GitHubConnection.createSettings(connection, login, Strings.nullToEmpty(password), connection.getHost(), serverClient, context),
		                                                   settings, api, messages);
		final JSONArray scopes = new JSONArray();
		scopes.addAll(List.of(SCOPES.split(" ")));
		final JSONObject request = new JSONObject();
		request.put("scopes", scopes);
		request.put("note", Product.getName());
		final JSONObject answer = client.send(connection.getApiUrl().format(false) + "/authorizations", JSONObject.class, request, "authorizations");
		return JsonAccess.getRequired(answer, "token", String.class);
	}
}
