/*
 * Supplies SSL and resource settings for GitHub REST clients. Server certificates are checked by a
 * ServerCertTrustManager built for the stored host. The optional client key manager is handed out
 * for every endpoint.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GitHubConnectionSettings implements SslSettings {

	final String login;
	final String prefix;
	final String host;
	final ServerClient certificates;
	final ProcessContext listener;
	final X509KeyManager keyManager;

	GitHubConnectionSettings(String login, String prefix, String host, ServerClient certificates, ProcessContext listener, X509KeyManager keyManager) {
		this.login = login;
		this.prefix = prefix;
		this.host = host;
		this.certificates = certificates;
		this.listener = listener;
		this.keyManager = keyManager;
	}

	@Override
	public @NotNull Resource createResource(final @NotNull String path) {
		// The path argument is ignored; every resource is built from the stored login and prefix
		// alone.
		return new HttpResource(login, prefix);
	}

	@Override
	public TrustManager createTrustManager(final @NotNull String endpoint, final @NotNull ParseState endpointType) {
		return new ServerCertTrustManager(
				host,
				endpoint,
				true,
				certificates,
				listener
		);
	}

	@Override
	public @Nullable HostnameVerifier getHostnameVerifier(final @NotNull String endpoint) {
		return null;
	}

	@Override
	public @Nullable KeyManager getKeyManager(final @NotNull String endpoint, final @NotNull ParseState endpointType) {
		// Null when createSettings found no keystore path on the account.
		return keyManager;
	}

	public boolean allows(final @NotNull String endpoint, final String strongEndpoint) {
		// Returns false for every endpoint, as isTrusted does.
		return false;
	}

	@Override
	public boolean isTrusted(final @NotNull String endpoint, final String strongEndpoint) {
		return false;
	}

}
