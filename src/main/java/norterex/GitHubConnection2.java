package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a GitHub account's server answers: github.com (web {@code github.url}, API {@code github.apiUrl}, the real hosts
 * by default) or a GitHub Enterprise server below its root URL ({@code api/v3}, {@code api/graphql}); the client
 * certificate it is offered, and the protocol repositories are cloned with.
 */
public final class GitHubConnection2 {
	@NotNull
	private final RemoteUrl baseUrl;
	@NotNull
	private final RemoteUrl apiUrl;
	@NotNull
	private final RemoteUrl uri;
	@NotNull
	private final String host;
	@Nullable
	private final Path keyStorePath;
	@Nullable
	private final String keyStorePassword;
	@NotNull
	private final Protocol protocol;

	private GitHubConnection2(@NotNull RemoteUrl baseUrl, @NotNull RemoteUrl apiUrl, @NotNull RemoteUrl uri, @Nullable String host, @Nullable Path keyStorePath,
	                          @Nullable String keyStorePassword, @NotNull Protocol protocol) {
		this.baseUrl = baseUrl;
		this.apiUrl = apiUrl;
		this.uri = uri;
		// An explicit host wins. Otherwise the web root's host is used, or an empty string when it
		// has none, so host is never null.
		this.host = host != null ? host : Strings.nullToEmpty(baseUrl.getHost(false));
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.protocol = protocol;
	}

	/**
	 * github.com.
	 */
	@NotNull
	public static GitHubConnection2 create(@NotNull Protocol protocol) {
		// The trailing slash makes resolving "graphql" append to the path. For the default value,
		// the GraphQL endpoint is the API root plus graphql, and the stored REST root is the same
		// URL without its final slash.
		final RemoteUrl api = RemoteUrl.parse(Strings.withTrailing(Config.getString("github.apiUrl", "https://api.github.com/"), '/'));
		return new GitHubConnection2(RemoteUrl.parse(Strings.withTrailing(Config.getString("github.url", "https://github.com/"), '/')),
		                             RemoteUrl.parse(Strings.removeSuffix(api.format(true), "/")), Preconditions.checkNotNull(RemoteUrl.resolve(api, "graphql")),
		                             null, null, null, protocol);
	}

	/**
	 * A GitHub Enterprise server.
	 *
	 * @param host the host the connection is for, null for the root URL's
	 */
	@NotNull
	public static GitHubConnection2 create(@NotNull RemoteUrl rootUrl, @Nullable Path keyStorePath, @Nullable String keyStorePassword, @Nullable String host,
	                                       @NotNull Protocol protocol) {
		// The trailing slash keeps the root's path when resolving: a root path /ghe gives
		// /ghe/api/v3, whereas without the slash the last segment would be replaced, giving
		// /api/v3.
		final RemoteUrl root = RemoteUrl.parse(Strings.withTrailing(rootUrl.format(true), '/'));
		return new GitHubConnection2(root, Preconditions.checkNotNull(RemoteUrl.resolve(root, "api/v3")), Preconditions.checkNotNull(RemoteUrl.resolve(root, "api/graphql")),
		                             host, keyStorePath, keyStorePassword, protocol);
	}

	/**
	 * The same server, for the host of a remote.
	 */
	@NotNull
	public static GitHubConnection2 create(@NotNull GitHubConnection2 connection, @Nullable String host) {
		// Keeps the server's URLs, certificate and protocol; only the host changes, and null falls
		// back to the web root's host.
		return new GitHubConnection2(connection.baseUrl, connection.apiUrl, connection.uri, host, connection.keyStorePath, connection.keyStorePassword, connection.protocol);
	}

	@NotNull
	public static GitHubConnection2 create(@NotNull GitHubConnection2 connection, @NotNull RemoteUrl url) {
		return create(connection, url.getHost(false));
	}

	/**
	 * @return whether the OAuth application is registered at github.com only ({@code github.oauth.cloudOnly}, true by default)
	 */
	public static boolean isCloudOnly() {
		return Config.getBoolean("github.oauth.cloudOnly", true);
	}

	/**
	 * @return whether an Enterprise server gives its tokens through the OAuth application too, not for a login and password
	 */
	public static boolean isEnterpriseOAuth() {
		// With a cloud-only OAuth application, Enterprise servers do not use it.
		return !isCloudOnly();
	}

	/**
	 * @return the page of github.com where the user reviews what the OAuth application may access
	 */
	@NotNull
	public static RemoteUrl getAppSettingsUrl(@NotNull Protocol protocol) {
		// Always resolved against the github.com connection, never an Enterprise one.
		return getAppSettingsUrl(create(protocol));
	}

	@NotNull
	public static String formatLink(@NotNull RemoteUrl url) {
		return url.format(false);
	}

	/**
	 * @return a [url text] link to the connection's OAuth application settings
	 */
	@NotNull
	public static String describe(@NotNull GitHubConnection2 connection) {
		return formatLink(getAppSettingsUrl(connection)) + " the OAuth application's settings at " + connection.getHost();
	}

	@NotNull
	private static RemoteUrl getAppSettingsUrl(@NotNull GitHubConnection2 connection) {
		// checkNotNull turns a URL that cannot be resolved into an immediate failure.
		return Preconditions.checkNotNull(RemoteUrl.resolve(connection.baseUrl, "settings/connections/applications/" + TokenRequest.getClientId()));
	}

	/**
	 * @return the web root, ending in a slash
	 */
	@NotNull
	public RemoteUrl getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return the REST API's root
	 */
	@NotNull
	public RemoteUrl getApiUrl() {
		return apiUrl;
	}

	/**
	 * @return the GraphQL endpoint
	 */
	@NotNull
	public RemoteUrl getUri() {
		return uri;
	}

	@NotNull
	public String getHost() {
		return host;
	}

	@Nullable
	public Path getKeyStorePath() {
		return keyStorePath;
	}

	@Nullable
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	@NotNull
	public Protocol getProtocol() {
		return protocol;
	}
}
