/*
 * Acts as the hosting provider for Bitbucket. It names the provider, creates account settings and
 * remote configs, and builds the settings editor, the per-remote fetcher and the repository
 * lister. It also checks a connection. The three collaborators given to create are shared by every
 * object it builds, and each of those gets a fresh ApiClient bound to the caller's process
 * context. getStore supplies the table columns, and wrapRepositories turns raw references into the
 * row items those columns read.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public final class BitbucketService implements HostingProvider<BitbucketSettings, BitbucketConfig, BitbucketDescriptor> {
    private final HttpClientFactory requestFactory;

    final ServerClient progress;
    final ErrorReporter cacheStore;
    
    /**
     * This is the only way to obtain an instance, because the constructor is private.
     */
    public static BitbucketService create(@NotNull final ErrorReporter cacheStore, @NotNull final HttpClientFactory requestFactory, @NotNull final ServerClient progress) {
        return new BitbucketService(cacheStore, requestFactory, progress);
    }
    
    private BitbucketService(@NotNull final ErrorReporter cacheStore, @NotNull final HttpClientFactory requestFactory, @NotNull final ServerClient progress) {
        this.cacheStore = cacheStore;
        this.requestFactory = requestFactory;
        this.progress = progress;
    }
    
    @NotNull
    public String getName() {
        return "bitbucket";
    }
    
    @NotNull
    public String getLabel(final boolean namePlural) {
        return "Bitbucket";
    }
    
    @NotNull
    public String describeAccount(@NotNull final BitbucketSettings config) {
        return "Bitbucket";
    }
    
    @NotNull
    public RepositoryActions createEditor(final boolean forRemote, final boolean b, @NotNull final Collection currentRepositories, @NotNull final Executor executor, @NotNull final ProcessContext context) {
        return new BitbucketSettingsPanel(this.cacheStore, this.requestFactory, executor, this.progress, context);
    }
    
    @NotNull
    public HostingProviderPanelFactory createPanel(@NotNull final BitbucketConfig config, @NotNull final RepositorySpec localSettings, @NotNull final HostingProviderStore conflictLabel) {
        return new BitbucketRepositoryFetcher(config, conflictLabel, this.cacheStore, this.requestFactory, this.progress, localSettings);
    }
    
    /**
     * Must run on a background thread, as the first call enforces. It refreshes the access token
     * with no update callback and asks the auth flow for the user. It writes the pair's first
     * value as owner and the second as account name into config, then lets the flow store the
     * config.
     */
    public void checkConnection(@NotNull final BitbucketSettings config, @NotNull final ProcessContext context) throws IOException {
        ThreadChecker.checkBackgroundThread();
        
        final ApiClient apiClient = new ApiClient(this.requestFactory, context);
        final BitbucketConnection bitbucketConnection = BitbucketRepoFinder.find(config);
        final BitbucketCredentials bitbucketCredentials = BitbucketApi.refreshAccessToken(config, this.progress, apiClient, this.cacheStore, context, null);
        final BitbucketApi bitbucketApi = new BitbucketApi(bitbucketConnection, bitbucketCredentials, this.cacheStore, apiClient, this.progress, context);
        final BitbucketAuthFlow flow = new BitbucketAuthFlow(bitbucketApi);
        final Pair user = flow.prepare();
        
        config.setOwner((String)user.first);
        config.setAccountName((String)user.second);
        
        flow.store(config);
    }
    
    @NotNull
    public ActivationResult getStore() {
        // One list holds the combined repository column, and a second list holds separate name and
        // owner columns.
        final List repository = new ArrayList();
        repository.add(new RepositoryColumn(this, "Repository"));
        
        final List displayName = new ArrayList();
        displayName.add(new NameColumn(this, "Name"));
        displayName.add(new OwnerColumn(this, "Owner"));
        
        return new ActivationResult(repository, displayName, 2);
    }
    
    @NotNull
    public HostingProvider2 createSession(@NotNull final ProcessContext context) {
        return new BitbucketRepositoryLister(this, new ApiClient(this.requestFactory, context), context);
    }
    
    public void loadAccount(@NotNull final BitbucketConfig config, @NotNull final Output output) {
        output.write(config.getAccountName());
    }
    
    /**
     * Each reference becomes a RepositoryItem carrying the same selectedRepositoryIndex. The raw
     * list is cast, so an element of another type fails with ClassCastException inside the loop.
     * Empty input gives an empty list.
     */
    static List wrapRepositories(final List repositories, final int selectedRepositoryIndex) {
        final List result = new ArrayList();
        
        for(final BitbucketRepositoryRef repository : (List<BitbucketRepositoryRef>)repositories) {
            result.add(new RepositoryItem(repository, selectedRepositoryIndex));
        }
        
        return result;
    }
    
    @NotNull
    public BitbucketSettings createAccount(@NotNull final Object browser) {
        return new BitbucketSettings(browser);
    }
    
    @NotNull
    public RemoteConfigAdapter createSettings(@NotNull final RepositorySpec spec) {
        return new BitbucketConfig(null, spec);
    }
    
    @NotNull
    public RemoteConfigAdapter createSettingsFrom(@NotNull final Preferences cfg, @NotNull final RepositorySpec spec) {
        return new BitbucketConfig(cfg, spec);
    }
    
    /**
     * Descriptors count as the same on owner alone, and two null owners also match.
     */
    public boolean hasSameParameters(@NotNull final BitbucketDescriptor descriptor1, @NotNull final BitbucketDescriptor descriptor2) {
        return Objects.equals(descriptor1.getOwner(), descriptor2.getOwner());
    }
    
    public boolean isAvailable() {
        return false;
    }
    
    /**
     * Any host string starting with bitbucket.org passes, and a null host is rejected.
     */
    public boolean supports(@NotNull final RemoteUrl url) {
        final String hostnameAndPort = url.getHost(true);
        
        return hostnameAndPort != null && hostnameAndPort.startsWith("bitbucket.org");
    }
}
