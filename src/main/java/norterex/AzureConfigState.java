/*
 * Holds the mutable settings for the "azure" remote: root URL, user id, email, account set, tokens
 * and an SSL client certificate with its password. Request URLs and the host are derived from the
 * root URL, and OAuth counts as supported once an email and a token are both present. A static map
 * shared by every instance stores AccessTokenCache entries keyed by a HeadInfo built from the
 * current root URL and email.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AzureConfigState extends RemoteSettings implements AzureConfig, AzureHostConfig
{
	public AzureConfigState( final @NotNull Object unitsOrPath ) {
		super(unitsOrPath);
	}

	@Override
	public @NotNull String getRemoteName() {
		return "azure";
	}

	@Override
	public boolean isOAuthSupported() {
		// An email alone is not enough; one token of either kind must also be set. For example,
		// email set, refreshToken null and manualAccessToken set gives true, while a null email
		// gives false whatever tokens exist.
		return email != null && (refreshToken != null || manualAccessToken != null);
	}

	@Override
	public @Nullable RemoteUrl getRootUrl() {
		return rootUrl;
	}

	public void setRootUrl( final @Nullable RemoteUrl rootUrl ) {
		this.rootUrl = rootUrl;
	}

	@Override
	public @NotNull RemoteUrl getUrl( final @NotNull String path ) {
		// rootUrl must be set before this is called; both the root and the resolved result go
		// through checkNotNull.
		return Preconditions.checkNotNull( RemoteUrl.resolve( Preconditions.checkNotNull( rootUrl ), path ) );
	}

	@Override
	public @Nullable String getHost() {
		return rootUrl != null ? rootUrl.getHost( false ) : null;
	}

	@Override
	public @Nullable String getUserId() {
		return userId;
	}

	/**
	 * The casts fail with ClassCastException if info.a or info.b is not a String, or if info.c is
	 * not a Collection.
	 */
	public void setAccountInfo( final @NotNull ActivationResult info ) {
		userId = (String)info.a;
		email = (String)info.b;
		// accountSet is final, so it is updated in place rather than reassigned, and views already
		// returned by getAccounts keep tracking it.
		Lists.setAll(accountSet, (Collection)info.c);
	}

	@Override
	public @NotNull Set getAccounts() {
		// Callers get a read-only view of the live set, so later setAccountInfo calls show through
		// it but callers cannot edit it.
		return Collections.unmodifiableSet(accountSet);
	}

	public @Nullable String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken( final @Nullable String refreshToken ) {
		this.refreshToken = refreshToken;
	}

	public @Nullable String getManualAccessToken() {
		return manualAccessToken;
	}

	public void setManualAccessToken( final @Nullable String manualAccessToken ) {
		this.manualAccessToken = manualAccessToken;
	}

	public @Nullable Path getSslClientCertificate() {
		return sslClientCertificate;
	}

	public void setSslClientCertificate( final @Nullable Path sslClientCertificate ) {
		this.sslClientCertificate = sslClientCertificate;
	}

	public @Nullable String getSslClientCertificatePassword() {
		return sslClientCertificatePassword;
	}

	public void setSslClientCertificatePassword( final @Nullable String sslClientCertificatePassword ) {
		this.sslClientCertificatePassword = sslClientCertificatePassword;
	}

	public @Nullable String getEmail() {
		return email;
	}

	// Connections are shared between all settings with the same root URL and email
	public synchronized @Nullable AccessTokenCache getCachedConnection() {
		// The method lock guards only this instance, while connectionCache is a static HashMap
		// shared by all instances, so it needs its own lock.
		synchronized (connectionCache) {
			return (AccessTokenCache)connectionCache.get( new HeadInfo( rootUrl, email ) );
		}
	}

	public synchronized void cacheConnection( final @Nullable AccessTokenCache access ) {
		synchronized (connectionCache) {
			connectionCache.put( new HeadInfo( rootUrl, email ), access );
		}
	}

	/**
	 * The key is built from the current rootUrl and email, so evict before changing either value;
	 * otherwise the old entry can no longer be reached through this object.
	 */
	public synchronized void evictConnection() {
		synchronized (connectionCache) {
			connectionCache.remove( new HeadInfo( rootUrl, email ) );
		}
	}

	@NotNull
	private final Set accountSet = new HashSet();
	private @Nullable String refreshToken;
	private @Nullable String manualAccessToken;
	private @Nullable RemoteUrl rootUrl;
	private @Nullable Path sslClientCertificate;
	private @Nullable String sslClientCertificatePassword;
	private @Nullable String userId;
	private @Nullable String email;

	private static final Map connectionCache = new HashMap();
}
