/*
 * Resolves a remote URL to a repository entry for a Bitbucket account. fetchRepository first
 * matches the URL against the single configured source. It then refreshes the access token and
 * builds an API client with the refreshed credentials. Finally it runs the resolver twice: once to
 * learn the actual repository, and once to build the entry for it. The callback passed to the
 * token refresh hands this source and the settings back to the provider store.
 */
package norterex;

import java.io.IOException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BitbucketRepositoryFetcher extends AbstractRepositoryFetcher<BitbucketSettings> {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.bitbucket");
    
    private final ErrorReporter cacheStore;
    private final HttpClientFactory requestFactory;
    private final ServerClient progress;
    private final HostingProviderStore tokenProvider;
    private final BitbucketConfig source;

    public BitbucketRepositoryFetcher(BitbucketConfig source, HostingProviderStore tokenProvider, ErrorReporter cacheStore, HttpClientFactory requestFactory, ServerClient progress, RepositorySpec spec) {
        super(source, spec);
        
        this.source = source;
        this.tokenProvider = tokenProvider;
        this.cacheStore = cacheStore;
        this.requestFactory = requestFactory;
        this.progress = progress;
    }

    @Override
    @Nullable
    protected RepositoryEntry fetchRepository(@NotNull final RemoteUrl url, @NotNull final BitbucketSettings bitbucketSettings, @NotNull final ProcessContext context) throws IOException {
        final BitbucketRepo repo = BitbucketRepoFinder.find(url, Collections.singleton(source), false);
        if(repo != null) {
            final String accessToken = bitbucketSettings.getAccessToken();
            // With no stored access token there is no attempt, and the method returns null without
            // calling the API.
            if(accessToken != null) {
                final BitbucketConnection connection = BitbucketConnection.create(BitbucketRepoFinder.find(bitbucketSettings).getOwnerName(), UrlParser.parse(url));
                final BitbucketCredentials credentials = BitbucketApi.refreshAccessToken(bitbucketSettings, this.progress, new ApiClient(this.requestFactory, context), cacheStore, context, () -> {
                    this.tokenProvider.updateProvider(source, bitbucketSettings);
                });
                final BitbucketApi api = new BitbucketApi(connection, credentials, cacheStore, new ApiClient(this.requestFactory, context), this.progress, context);
                final BitbucketRepo actualRepo = new BitbucketRepoResolver(repo, api, bitbucketSettings).resolve().getRepository();
                
                if(actualRepo != null) {
                    // An IOException from the second resolve is logged and turned into null. The
                    // same failure in the token refresh or the first resolve propagates to the
                    // caller.
                    try {
                        return new BitbucketRepoResolver(actualRepo, api, bitbucketSettings).resolve();
                    }
                    catch(final IOException ex) {
                        LOG.error(ex.getMessage(), ex);
                        
                        return null;
                    }
                }
            }
        }
        
        return null;
    }
}
