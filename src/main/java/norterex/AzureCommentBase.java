/*
 * Resolves an Azure DevOps configuration for a source by matching its content against the hosting
 * providers' "azure" key set, picking the binding for a repository, and looking up that binding's
 * URL again in the same set. createSession follows that path, resolves the state holding the user
 * id, and builds the REST client, API and comment session. run casts the reference and calls
 * postComment, which always opens a session with tempConnection true and hands it to the
 * subclass's addComment.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AzureCommentBase implements ActionRunner
{
	/**
	 * Checks whether an Azure configuration is available for the given source.
	 */
	public static boolean isAvailable( final @NotNull ContentSource source, final @NotNull ServiceHub serviceHub ) {
		// Same lookup as findConfig except that the last argument is false; only a null or
		// non-null result matters here.
		return AzureAccountLookup.lookup(source.getContent(),
			getAccountSet( serviceHub ), false ) != null;
	}

	/**
	 * Finds a matching configuration for the given source.
	 * 
	 * @return config or NULL if none found
	 */
	public static @Nullable AzureAccountLookup findConfig( final @NotNull ContentSource source, final @NotNull ServiceHub serviceHub ) {
		return AzureAccountLookup.lookup(source.getContent(),
			getAccountSet( serviceHub ), true );
	}

	/**
	 * Finds the config for the given repository.
	 * 
	 * @return config or NULL if none found
	 */
	public static @Nullable AzureConfig findRepoConfig( final @NotNull ContentSource source,
		final @NotNull AzureRepo repository,
		final @NotNull ServiceHub serviceHub ) {
		@NotNull Set accounts = getAccountSet( serviceHub );
		AzureAccountLookup ci = AzureAccountLookup.lookup(source.getContent(), accounts, true );
		if( ci == null ) {
			return null;
		}
		ItemBinding tr = null;
		// The loop does not stop at a match, so if several entries equal the repository the last
		// one wins.
		for( final ItemBinding i : ci.getEntries() ) {
			if( ((AzureRepo)i.getSource()).equals( repository ) ) {
				tr = i;
			}
		}
		if( tr == null ) {
			return null;
		}
		// From the binding only its URL is used; a null URL ends the search with null instead of
		// an exception.
		RemoteUrl path = Preconditions.checkNotNull(tr).getKey().getUrl();
		if( path == null ) {
			return null;
		}
		// The URL is matched against the same account set, and the second element of the resulting
		// pair is the config returned below.
		Pair bi = AzureAccountLookup.lookupUrl( path, accounts, true );
		if( bi == null ) {
			return null;
		}
		return (AzureConfig)bi.second;
	}

	/**
	 * Creates a session for accessing the Azure DevOps REST API together with the user id.
	 * 
	 * @return The session and the user id.
	 * @throws RepoException If no configuration or credentials are available.
	 */
	public static @NotNull Pair createSession( final boolean tempConnection,
		final @NotNull ServiceHub serviceHub,
		final @NotNull ContentSource source,
		final @NotNull AzureRepo repository,
		final @NotNull ProcessContext pctx ) throws RepoException {
		@NotNull Set accounts = getAccountSet( serviceHub );
		AzureAccountLookup ci = AzureAccountLookup.lookup(source.getContent(), accounts, true );
		if( ci == null ) {
			throw new RepoException("Azure DevOps configuration could not be detected.");
		}
		ItemBinding tr = null;
		// Same matching as findRepoConfig, but a miss here falls back to the first entry instead
		// of returning null.
		for( final ItemBinding i : ci.getEntries() ) {
			if( ((AzureRepo)i.getSource()).equals( repository ) ) {
				tr = i;
			}
		}
		if( tr == null ) {
			// If we did not find the current repo we take the first available one,
			// or throw an exception if there is none
			if( ci.getEntries().size() <= 0 ) {
				throw new RepoException(
					"In-memory Azure DevOps configuration seems to be outdated, please Refresh.");
			}
			tr = ci.getEntries().get( 0 );
		}
		RemoteUrl path = tr.getKey().getUrl();
		// A null URL and a failed URL lookup both reach the same exception, whose message then
		// shows "null" as the path.
		final Pair bi = path != null ? AzureAccountLookup.lookupUrl( path, accounts, true ) : null;
		if( bi == null ) {
			throw new RepoException("Azure DevOps configuration for '" + path + "' could not be detected.");
		}
		// The stored config from the pair and the tempConnection flag go to resolveConfig, whose
		// result is cast to the state type that holds the user id.
		final AzureConfigState rc = (AzureConfigState)serviceHub.getHostingProviders().resolveConfig( (RemoteConfigAdapter)bi.second,
			tempConnection, pctx );
		String userId = rc.getUserId();
		if( userId == null ) {
			throw new RepoException("Azure DevOps credentials are not yet configured.");
		}
		AzureHostConfig c = rc;
		final ApiClient restClient = new ApiClient( serviceHub.getHttpClientFactory(), pctx );
		// The callback lets getCredentials ask the hosting providers to update the stored config
		// from the resolved state rc.
		AzureCredentials credentials = AzureDevOpsApi.getCredentials( rc,
			serviceHub.getHostingProviders(), restClient, serviceHub.getErrorReporter(), pctx,
			() -> serviceHub.getHostingProviders().updateProvider( (RemoteConfigAdapter)bi.second, rc ) );
		AzureDevOpsApi api = new AzureDevOpsApi( repository.getAccount(), c, credentials, repository.getProjectKey(),
			serviceHub.getErrorReporter(), restClient, serviceHub.getHostingProviders(), pctx );
		CommentSession session = new CommentSession( repository, api, rc );
		// First element is the session, second the user id; postComment reads only the first.
		return new Pair( session, userId );
	}

	protected AzureCommentBase( final @NotNull ServiceHub serviceHub ) {
		this.serviceHub = serviceHub;
	}

	public void postComment( final @NotNull ContentSource source,
		final @NotNull AzureRepo repository,
		final @NotNull OperationContext nav,
		final @NotNull CommandContext dialog,
		final @NotNull CommandOptions oe,
		final @NotNull CommandLog progress,
		final @NotNull ProgressMonitor monitor,
		final @NotNull LineListener ll,
		final @NotNull ProcessContext pctx ) throws RepoException
	{
		Pair bi = createSession( true, serviceHub, source,
			repository, pctx );
		addComment( source.getKind(), (CommentSession)bi.first, progress );
	}

	@Override
	public void run( final @NotNull ContentSource source,
		final @NotNull AbstractSourceRef gitHubRepository,
		final @NotNull OperationContext nav,
		final @NotNull CommandContext dialog,
		final @NotNull CommandOptions oe,
		final @NotNull CommandLog progress,
		final @NotNull ProgressMonitor monitor,
		final @NotNull LineListener ll,
		final @NotNull ProcessContext pctx ) throws RepoException
	{
		// The reference is cast without a check, so a reference of another type fails with
		// ClassCastException before any lookup.
		postComment( source, (AzureRepo)gitHubRepository, nav, dialog, oe, progress, monitor, ll,
			pctx );
	}

	protected abstract void addComment( final @NotNull GraphLayout type,
		final @NotNull CommentSession session,
		final @NotNull CommandLog progress ) throws RepoException;

	private final ServiceHub serviceHub;

	/**
	 * All lookups above share this set of hosting provider keys registered under "azure".
	 */
	private static Set getAccountSet( final ServiceHub serviceHub ) {
		return serviceHub.getHostingProviders().getKeys("azure");
	}
}
