package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitHub account: github.com, or a GitHub Enterprise server by its root URL with an optional client certificate; the
 * token it signs in with (also an Enterprise password) and its scopes, and the login of the user it belongs to.
 */
public final class GitHubAccount extends RemoteSettings implements GitHubSettings {
	@Nullable
	private String account;
	@Nullable
	private RemoteUrl rootUrl;
	@Nullable
	private String token;
	@Nullable
	private String refreshToken;
	@Nullable
	private String tokenScopes;
	@Nullable
	private Path sslClientCertificate;
	@Nullable
	private String sslClientCertificatePassword;

	public GitHubAccount(@NotNull Object owner) {
		super(owner);
	}

	@Override
	public boolean isOAuthSupported() {
		return true;
	}

	@NotNull
	@Override
	public String getRemoteName() {
		return "github";
	}

	/**
	 * @return the GitHub login of the user
	 */
	@Nullable
	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(@Nullable String account) {
		this.account = account;
	}

	/**
	 * @return the root URL of the GitHub Enterprise server, null for github.com
	 */
	@Nullable
	@Override
	public RemoteUrl getRootUrl() {
		return rootUrl;
	}

	public void setRootUrl(@Nullable RemoteUrl rootUrl) {
		this.rootUrl = rootUrl;
	}

	@Nullable
	public String getToken() {
		return token;
	}

	@Nullable
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * @param refreshToken the token that renews an OAuth token, if any
	 */
	public void setToken(@Nullable String token, @Nullable String refreshToken) {
		this.token = token;
		this.refreshToken = refreshToken;
	}

	@Nullable
	public String getTokenScopes() {
		return tokenScopes;
	}

	public void setCredentials(@Nullable String token, @Nullable String tokenScopes) {
		this.token = token;
		this.tokenScopes = tokenScopes;
	}

	@Nullable
	public Path getSslClientCertificate() {
		return sslClientCertificate;
	}

	public void setSslClientCertificate(@Nullable Path sslClientCertificate) {
		this.sslClientCertificate = sslClientCertificate;
	}

	@Nullable
	public String getSslClientCertificatePassword() {
		return sslClientCertificatePassword;
	}

	public void setSslClientCertificatePassword(@Nullable String sslClientCertificatePassword) {
		this.sslClientCertificatePassword = sslClientCertificatePassword;
	}
}
