package norterex;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A hosting provider which creates and manages accounts.
 */
public interface HostingProvider<A extends RemoteSettings, C extends RemoteConfigAdapter, D extends RemoteDescriptor>
{
	/**
	 * Get the name of this provider.
	 *
	 * @return the name
	 */
	@NotNull
	String getName();

	/**
	 * Get the human-readable label of this provider.
	 *
	 * @param button label variant
	 * @return the label
	 */
	@NotNull
	String getLabel(boolean button);

	/**
	 * Describe this account in a human-readable way. This is used as the default configuration name.
	 *
	 * @param account the account to get description for
	 * @return the description of the account
	 */
	@NotNull
	String describeAccount(@NotNull A account);

	/**
	 * Get a new instance of the corresponding {@link RepositoryActions} to edit an account.
	 *
	 * @param add              editor mode
	 * @param authorize        editor mode
	 * @param existingAccounts existing accounts
	 * @param executor         used to perform asynchronous calls on
	 * @param ctx              process context to use for all subprocesses
	 * @return a new editor for this hosting
	 */
	@NotNull
	RepositoryActions<A> createEditor(boolean add, boolean authorize, @NotNull Collection<? extends RemoteDescriptor> existingAccounts, @NotNull Executor executor, @NotNull ProcessContext ctx);

	/**
	 * Return a {@link HostingProviderPanelFactory}.
	 *
	 * @param remoteSettingsAdapter adapter for remote settings
	 * @param repositorySpec        repository in context
	 * @param store                 store
	 * @return a panel creator if this instance provides one, or <code>null</code> if it doesn't.
	 */
	@Nullable
	HostingProviderPanelFactory createPanel(@NotNull C remoteSettingsAdapter, @NotNull RepositorySpec repositorySpec, @NotNull HostingProviderStore store);

	/**
	 * Check if the hosting provider can be reached with the given account.
	 *
	 * @param account account to use for checking the connection
	 * @param ctx     process context to use for all subprocesses
	 * @throws IOException   if an I/O error occurs
	 * @throws RepoException if any problem occurs
	 */
	void checkConnection(@NotNull A account, @NotNull ProcessContext ctx)
			throws IOException, RepoException;

	@NotNull
	ActivationResult getStore();

	/**
	 * Create a session for this hosting provider.
	 *
	 * @param ctx process context to use for all subprocesses
	 * @return a new session
	 */
	@NotNull
	HostingProvider2 createSession(@NotNull ProcessContext ctx);

	void loadAccount(@NotNull C name, @NotNull Output output);

	/**
	 * Create an empty account object.
	 *
	 * @param elem source object
	 * @return object representing the account information
	 */
	@NotNull
	A createAccount(@NotNull Object elem);

	/**
	 * Create a new {@link RemoteConfigAdapter} for this {@link HostingProvider}.
	 *
	 * @param context context
	 * @return the new settings
	 */
	@NotNull
	RemoteConfigAdapter createSettings(@NotNull RepositorySpec context);

	/**
	 * Create a new {@link RemoteConfigAdapter}.
	 *
	 * @param prefList the preferences from where to load the settings
	 * @param context  context
	 * @return the new settings
	 */
	@NotNull
	RemoteConfigAdapter createSettingsFrom(@NotNull Preferences prefList, @NotNull RepositorySpec context);

	/**
	 * Check if both accounts have the same connection parameters.
	 *
	 * @param a account to compare first
	 * @param b account to compare with
	 * @return true if both accounts have the same parameters
	 */
	boolean hasSameParameters(@NotNull D a, @NotNull D b);

	/**
	 * Returns true if the url is supported by this provider, otherwise false.
	 *
	 * @param url the url to check
	 * @return if the url is supported
	 */
	boolean supports(@NotNull RemoteUrl url);

	/**
	 * @return <code>true</code> if this hosting provider is available
	 */
	boolean isAvailable();
}
