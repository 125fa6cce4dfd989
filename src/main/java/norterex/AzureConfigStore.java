/*
 * Stores the settings of an Azure DevOps remote in a Preferences node and moves them to and from
 * an AzureConfigState. Each getter gives applyToSettings two readers, one for the raw preferences
 * and one for the state, and the base class decides which one runs. copyFromConfig and
 * saveToConfig use the same keys (refresh token, manual access token, root URL, client certificate
 * and its password, user id, email, accounts), so a key renamed in one must be renamed in all the
 * others.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AzureConfigStore extends RemoteConfigAdapter implements AzureConfig
{
	public AzureConfigStore( final @Nullable Preferences configuration, final @NotNull RepositorySpec configRef ) {
		super(configuration, configRef);
	}

	@Override
	public @NotNull String getRemoteName() {
		return "azure";
	}

	@Override
	public @Nullable RemoteUrl getRootUrl() {
		// Key names in these readers must match those used by copyFromConfig and saveToConfig, or
		// the two read paths return different values.
		return (RemoteUrl)applyToSettings(
			(Function<Preferences, RemoteUrl>)(Preferences config)->readRef("rootUrl", config),
			(Function<AzureConfigState, RemoteUrl>)(settings)->settings.getRootUrl()
		);
	}

	@Override
	public @Nullable String getUserId() {
		return (String)applyToSettings(
			(Function<Preferences, String>)(Preferences config)->config.getString("userId", null),
			(Function<AzureConfigState, String>)(settings)->settings.getUserId()
		);
	}

	@Override
	public @NotNull Set getAccounts() {
		@NotNull Set set = (Set)applyToSettings(
			(Function<Preferences, Set>)(Preferences config)->Preferences.readSet("accounts", new HashSet(), config),
			(Function<AzureConfigState, Set>)(settings)->settings.getAccounts()
		);
		return set;
	}

	@Override
	protected @NotNull RemoteSettings createSettings( final @NotNull Object unitsOrPath ) {
		return new AzureConfigState( unitsOrPath );
	}

	@Override
	protected void copyFromConfig( final @NotNull RemoteSettings settings, final @NotNull Preferences config ) {
		AzureConfigState s = (AzureConfigState)settings;
		// Tokens and the certificate password go through readValue and writeValue, the root URL
		// through readRef, and the certificate through readPath; each pair must stay symmetric
		// with saveToConfig.
		s.setRefreshToken( readValue("refreshToken", config) );
		s.setManualAccessToken( readValue("manualAccessToken", config) );
		s.setRootUrl( readRef("rootUrl", config) );
		s.setSslClientCertificate( Preferences.readPath("sslClientCertificate", config) );
		s.setSslClientCertificatePassword( readValue("sslClientCertificatePassword", config) );
		// User id, email and accounts are read as plain entries and set together as one
		// ActivationResult, the only way this class sets them on the state.
		s.setAccountInfo( new ActivationResult(
			config.getString("userId", null),
			config.getString("email", null),
			Preferences.readSet("accounts", new HashSet(), config)
		) );
	}

	@Override
	protected void saveToConfig( final @NotNull Preferences config, final @NotNull RemoteSettings settings ) {
		AzureConfigState s = (AzureConfigState)settings;
		writeValue( "refreshToken", s.getRefreshToken(), config );
		writeValue( "manualAccessToken", s.getManualAccessToken(), config );
		writeRef( "rootUrl", Preconditions.checkNotNull(s).getRootUrl(), config );
		Preferences.writePath( "sslClientCertificate", s.getSslClientCertificate(), config );
		writeValue( "sslClientCertificatePassword", s.getSslClientCertificatePassword(), config );
		// These three plain entries are the ones copyFromConfig bundles back into the
		// ActivationResult.
		config.putString( "userId", s.getUserId() );
		config.putString( "email", s.getEmail() );
		Preferences.writeSet("accounts", s.getAccounts(), config);
	}

	@Override
	protected void mergeSettings( final @NotNull RemoteSettings mergeInto, final @NotNull RemoteSettings mergeFrom ) {
		AzureConfigState i = (AzureConfigState)mergeInto;
		AzureConfigState f = (AzureConfigState)mergeFrom;
		// Each field of mergeFrom is set on mergeInto without a null check, so the merge
		// overwrites every one of these fields.
		i.setRefreshToken( f.getRefreshToken() );
		i.setManualAccessToken( f.getManualAccessToken() );
		i.setRootUrl( f.getRootUrl() );
		i.setSslClientCertificate( f.getSslClientCertificate() );
		i.setSslClientCertificatePassword(f.getSslClientCertificatePassword());
		// Account info is rebuilt from mergeFrom's getters, not shared as one object between the
		// two states.
		i.setAccountInfo( new ActivationResult(
			f.getUserId(),
			f.getEmail(),
			f.getAccounts()
		) );
	}

	/**
	 * Uses the same two-reader pattern as the getters above, reading the "email" key that
	 * saveToConfig writes.
	 */
	public @Nullable String getEmail() {
		return (String)applyToSettings(
			(Function<Preferences, String>)(Preferences config)->config.getString("email", null),
			(Function<AzureConfigState, String>)(settings)->settings.getEmail()
		);
	}
}
