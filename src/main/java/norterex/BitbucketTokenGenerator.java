/*
 * Action behind the token button, which starts a browser-based OAuth page with three callbacks.
 * The first builds the authorize URL for a port, the second exchanges the returned code for a
 * refresh token, and the third passes that token to the TokenCallback. The executor and process
 * context given at construction are handed to the page as well.
 */
package norterex;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class BitbucketTokenGenerator extends AbstractAction {
    private final TokenCallback tokenCallback;
    private final ErrorReporter cacheStore;
    private final HttpClientFactory requestFactory;
    private final Executor executor;
    private final ServerClient httpClient;
    private final ProcessContext progress;

    public BitbucketTokenGenerator(@NotNull final TokenCallback tokenCallback, @NotNull final ErrorReporter cacheStore, @NotNull final HttpClientFactory requestFactory, @NotNull final Executor executor, @NotNull final ServerClient httpClient, @NotNull final ProcessContext progress) {
        super();
        
        this.tokenCallback = tokenCallback;
        this.cacheStore = cacheStore;
        this.requestFactory = requestFactory;
        this.executor = executor;
        this.httpClient = httpClient;
        this.progress = progress;
        
        this.setText("Generate Token");
    }

    @Override
    protected void perform() {
        new HostingTokenPage((port) -> BitbucketApi.getAuthorizeUrl(BitbucketApi.defaultVersion, port), (code, port) -> {
            try {
                // Posts an authorization_code grant with the code and the redirect URI for the
                // same port used to build the authorize URL. Only the refresh_token entry of the
                // response is kept, and it must be a String.
                final Object refreshToken = BitbucketApi.requestToken(new URL(BitbucketApi.WEB_URL + "site/oauth2/access_token"), "grant_type=authorization_code&code=" + code + "&redirect_uri=" + BitbucketApi.getRedirectUri(port), BitbucketApi.defaultVersion, this.httpClient, this.cacheStore, new ApiClient(this.requestFactory, this.progress), this.progress).get("refresh_token");
                if(!(refreshToken instanceof String)) {
                    throw new IOException("Invalid refresh_token type: '" + (refreshToken != null ? refreshToken.getClass() : "null") + "'");
                }
                return (String)refreshToken;
            }
            catch(final Throwable ex) {
                // Any failure, checked or not, is rethrown unchanged, so the page receives the
                // original exception.
                throw sneakyThrow(ex);
            }
        }, (token) -> {
            this.tokenCallback.onTokenReceived(token);
        }, this.executor, "Bitbucket", this.progress).start(BrowserLauncher.DEFAULT);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as a runtime type at the call site, so no throws clause is needed there.
        throw (T)thrown;
    }
}
