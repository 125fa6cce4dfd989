/*
 * Holds one GitHub account's connection details and turns them into REST clients on demand. Each
 * createClient call builds fresh SslSettings and a new GitHubRestClient. The settings load the
 * account's client certificate keystore when one is configured. Both processWith and
 * GitHubResource go through createClient, so every request gets its own client.
 */
package norterex;

import java.nio.file.Path;

import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public final class GitHubConnection {

	private final GitHubConnection2 account;
	private final String owner;
	private final ErrorReporter store;
	private final EventListener preferences;
	private final String baseUrl;
	private final ServerClient proxy;
	private final @NotNull MessageBundle eventLog;

	private final ProcessContext listener;

	@NotNull
	public static SslSettings createSettings(@NotNull GitHubConnection2 account, String owner, String prefix, @Nullable String login, ServerClient proxy, @Nullable ProcessContext listener) {
		Path keyStorePath = account.getKeyStorePath();
		final X509KeyManager keyManager;
		// The key manager is loaded only when the account has a keystore path; otherwise the
		// settings carry a null key manager.
		if (keyStorePath != null) {
			keyManager = ClientCertificates.load(keyStorePath, account.getKeyStorePassword());
		} else {
			keyManager = null;
		}
		return new GitHubConnectionSettings(owner, prefix, login, proxy, listener, keyManager);
	}

	public GitHubConnection(final @NotNull GitHubConnection2 account, final @NotNull String owner, final @NotNull ErrorReporter store, final @NotNull EventListener preferences, final @NotNull ServerClient proxy, final @NotNull MessageBundle eventLog, final @Nullable ProcessContext listener) {
		this.account = account;
		this.owner = owner;
		this.store = store;
		this.preferences = preferences;
		this.proxy = proxy;
		this.eventLog = eventLog;

		this.listener = listener;

		// Converted to a string once here, so later requests reuse this value instead of reading
		// the account's URI again.
		baseUrl = account.getUri().toString();
	}

	public @NotNull String getOwner() {
		return owner;
	}

	public @NotNull Protocol getRemote() {
		return account.getProtocol();
	}

	public void process(@NotNull Query query) {
		processWith(query, QueryOptions.defaults());
	}

	public void processWith(@NotNull Query query, @NotNull QueryOptions options) {
		// Each request that Query.execute hands to this callback is sent to baseUrl by a newly
		// created client, which expects a JSON object back.
		Query.execute(query, (request, name) ->
				createClient().send(
						baseUrl,
						JSONObject.class,
						request,
						name
				), options);
	}

	public GitHubResource createResource() {
		// The trailing slash lets GitHubResource append relative request paths directly to the API
		// URL.
		return new GitHubResource(account.getApiUrl().format(false) + "/", this);
	}

	@NotNull RestClientBase createClient() {
		// Passes an empty prefix and uses the account host as the login argument of
		// createSettings.
		final SslSettings settings = createSettings(account, owner, "", account.getHost(), proxy, listener);
		return new GitHubRestClient(
				settings,
				store,
				preferences,
				eventLog
		);
	}

}
