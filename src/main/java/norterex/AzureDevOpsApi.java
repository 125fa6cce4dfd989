/*
 * Wraps the Azure DevOps REST and OAuth endpoints for the application. Static methods cover token
 * exchange, credential lookup, organization listing and profile lookup, and each builds its own
 * requester from the proxy, HTTP and certificate settings passed in. An instance is bound to one
 * organization and an optional project. It turns scope-relative paths into versioned URLs and
 * creates a fresh requester per call from the shared credentials. Token requests are form-encoded
 * POSTs to the oauth2/token endpoint, whose JSON reply is parsed and checked before its tokens are
 * used.
 */
package norterex;

import com.syntevo.q.core.prop.StringProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509KeyManager;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class AzureDevOpsApi {
    private static final Logger log = LoggerFactory.getLogger("norterex.azure");
    /**
     * The application configuration
     */
    public static final String APP_CALLBACK_URL = Preconditions.checkNotNull(Config.getString("azure.oauth.appCallback", "https://www.vendor.example/client/azuredevops-callback"));
    /**
     * Each configuration value is read once when the class loads, and checkNotNull makes class
     * initialization fail if a lookup yields null.
     */
    public static final String APP_ID = Preconditions.checkNotNull(Config.getString("azure.oauth.appId", "YOUR_APP_ID"));
    /**
     * Sent URL-encoded as the client_assertion parameter of every token request built by
     * buildTokenRequestBody.
     */
    private static final String CLIENT_SECRET = Preconditions.checkNotNull(Config.getString("azure.oauth.clientSecret", Strings.decode("`uG.dXBkRmEGS/PiMEMl]C`gNiKUX~D-KgHsJpj5_?F4Hm:RgqI2KS0fO5DxNCmHR2yIZLj1J1UfWlEe]uG7-ezLmeRMfMhI5PWo-VAKxMj27RRM0JSQ6\\ZUoKACvMz26R-BfXSc4[pUsKQ?hLDLmg-gfMhI4QZMuVDHjOT3l^eIvJSQ3OpMoKTHgMz25SO=/LyEx\\WM+JwKhLDLx]R-i_VQjQlNgIAW0YnK|]d,tKic5NW]rITKsOUe7Rt,wKFI3PJ]+VTG1MEOlP>Fma2MjQlNc_E?tdoP3f-pi`h53c[R,UTvydIXneR4rW19uKl{dUUTjIkql]S>tJmZ{fJ=mVT2tdnn}hRBpa2R2\\JpqHjLubTKvMh1fXhI7OW]sJgW1OUe4QNsfXWhxKmssJwa/NEO5QOQudP.V|z{mJkf7akwxh/em/VbJFwEj-0Lxhnnot`AGV2GP{QU-]qu^7d|peqqpd/1rjUS>otnAOgi:gc/*OajqU3N,AkKjbFz\\YtsbuKzTtd<ORUL6En4UfHR2D@yV9RW`k50jpoRsRHjca7aFz35cS`jEqwvwYcIU1maV;mH-kljQhY8Q7N/r0`2kaP7ugja4HQVMt3/Lp@65mm]aH4trIw9ZP?hgaAydaeO@k^DUKRzl1EBP5/zsHUNc]2APZGg0NjaHLN7pn0:]iw3QY{Fze<1n0gZzL5\\jN2IG5zdZqaQPc8dg/NeTDjTQC`k}53J5buKUcbh<uVau0ceOIq_vUvvDi")));
    public static final String SCOPES = Preconditions.checkNotNull(Config.getString("azure.oauth.scopes", ""));
    /**
     * Its value is appended as the api-version query parameter to every URL produced by buildUrl.
     */
    private static final StringProperty API_VERSION = new AzureApiVersion();

    @NotNull
    private final AzureOrganization hostSettings;
    private final AzureHostConfig config;
    private final AzureCredentials credentials;
    private final ErrorReporter httpOptions;
    private final EventListener proxySettings;
    /**
     * Both base URLs always end in a slash, so buildUrl can append a relative path directly;
     * without a project the two are equal.
     */
    private final String projectBaseUrl;
    private final String orgBaseUrl;
    /**
     * Used together with certCallback to build SSL settings for each request.
     */
    private final ServerClient trustStore;
    private final ProcessContext certCallback;

    /**
     * SneakyThrows lets checked exceptions such as IOException propagate without a throws clause.
     * This exchanges a JWT assertion for tokens using the jwt-bearer grant type and returns the
     * refresh token first, then the access token.
     */
    @SneakyThrows
    public static Pair getTokensFromJwt(@NotNull String jwt, @NotNull ServerClient client, @NotNull EventListener proxySettings, @NotNull ErrorReporter httpOptions, @Nullable ProcessContext certCallback) {
        final String uri = "urn:ietf:params:oauth:grant-type:jwt-bearer";
        final URL url = tokenUrl();
        final String body = buildTokenRequestBody(uri, jwt);
        final JSONObject oauth = sendTokenRequest(url, body, client, httpOptions, proxySettings, certCallback);
        // Both tokens must be JSON strings; a missing or non-string value fails with its runtime
        // class, or "null", in the message.
        final Object refreshToken = oauth.get("refresh_token");
        if (!(refreshToken instanceof String))
            throw new IOException("Invalid refresh_token type: '" + (refreshToken != null ? refreshToken.getClass() : "null") + "'");
        final Object accessToken = oauth.get("access_token");
        if (!(accessToken instanceof String))
            throw new IOException("Invalid access_token type: '" + (accessToken != null ? accessToken.getClass() : "null") + "'");
        return new Pair((String) refreshToken, (String) accessToken);
    }

    /**
     * Tries three sources in order: a manually configured token, then an unexpired cached token,
     * then a refresh-token grant. Only the last one contacts the server and updates configState.
     */
    @NotNull
    @SneakyThrows
    public static AzureCredentials getCredentials(@NotNull AzureConfigState configState, @NotNull ServerClient client, @NotNull EventListener proxySettings, @NotNull ErrorReporter httpOptions, @Nullable ProcessContext certCallback, @Nullable Runnable tokenRefreshCallback) {
        // Check if user configured a static access-token
        String manualAccessToken = configState.getManualAccessToken();
        // A manual token short-circuits everything, so no refresh or caching happens while one is
        // configured.
        if (manualAccessToken != null) {
            return new AzureCredentials(new AzureToken(manualAccessToken, true), configState);
        }

        // If present, try the in-memory store
        AccessTokenCache accessToken = configState.getCachedConnection();
        // The cache is used only while its expiry, in epoch milliseconds, lies in the future; an
        // expiry of 0 never passes.
        if (accessToken != null && accessToken.getExpiry() > System.currentTimeMillis())
            return new AzureCredentials(new AzureToken(accessToken.getToken(), false), configState);

        String refreshToken = configState.getRefreshToken();
        if (refreshToken == null)
            throw new IOException("No refresh-token present. This indicates a problem with the Hosting Provider configuration (Preferences). Please check and recreate if necessary.");

        // Try to get a new access-token
        final URL url = tokenUrl();
        final String body = buildTokenRequestBody("refresh_token", refreshToken);
        final JSONObject oauth;
        try {
            oauth = sendTokenRequest(url, body, client, httpOptions, proxySettings, certCallback);
        } catch (HttpStatusException e) {
            // HTTP 400 from the token endpoint is reported as an authentication failure carrying
            // the server's message, while any other status is rethrown unchanged.
            if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST)
                throw new AzureAuthException("Azure DevOps OAuth-authentication failed",
                        "The OAuth-access token could not be requested. Most likely your Azure configuration has changed and NorteRex's stored OAuth credentials are invalid.\n\nTo resolve, recreate the Azure hosting provider in the Preferences.\n\nDetails:\n\n" + e.getMessage());
            else
                throw e;
        }

        final Object newAccessToken = oauth.get("access_token");
        final Object newRefreshToken = oauth.get("refresh_token");
        if (!(newRefreshToken instanceof String))
            throw new IOException("Invalid refresh_token");
        // The new refresh token is stored, and the callback runs, before the access token is
        // validated, so a rotated refresh token is kept even if the access token turns out to be
        // invalid.
        configState.setRefreshToken((String) newRefreshToken);
        if (tokenRefreshCallback != null)
            tokenRefreshCallback.run();
        if (!(newAccessToken instanceof String))
            throw new IOException("Invalid access_token");

        // The expiry is optional
        long expiry = 0;
        // Only a string expires_in is honoured; any other type leaves expiry at 0, which makes the
        // cached entry count as already expired on the next call.
        Object newExpiry = oauth.get("expires_in");
        if (newExpiry instanceof String) {
            int intExpiry;
            try {
                intExpiry = Integer.parseInt((String) newExpiry);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid expiry '" + newExpiry + "'");
            }
            // For example, "3600" gives now plus 3,600,000 ms; the long multiplier keeps the
            // product from overflowing int.
            expiry = System.currentTimeMillis() + intExpiry * 1000L;
        }
        configState.cacheConnection(new AccessTokenCache((String) newAccessToken, expiry));
        return new AzureCredentials(new AzureToken((String) newAccessToken, false), configState);
    }

    /**
     * Lists the accounts visible to the token from the global accounts endpoint, using a no-op
     * persistence callback because no stored credentials are involved.
     */
    @NotNull
    public static List listOrganizations(@NotNull AzureToken token, @NotNull ServerClient client, @NotNull EventListener proxySettings, @NotNull ErrorReporter httpOptions, @Nullable ProcessContext certCallback) {
        final List<String> orgs = new ArrayList<>();
        final AzureRequester api = new AzureRequester(token, createDefaultSslSettings(client, certCallback), httpOptions, proxySettings, () -> {
        });
        final RemoteUrl reqUrl = RemoteUrl
                .resolve(AzureConstants.BASE, "_apis/accounts");
        final JSONArray entries = (JSONArray) api.get(reqUrl.format(false), JSONArray.class);
        for (Object next : entries) {
            final JSONObject obj = (JSONObject) next;
            final String organizationName = JsonAccess.getOptional(obj, "OrganizationName", String.class);
            final String accountName = JsonAccess.getOptional(obj, "AccountName", String.class);
            // An entry with only one name contributes that name; with both, for example
            // AccountName "a" and OrganizationName "b", it yields "a/b". Entries with neither are
            // logged and skipped.
            if (organizationName == null && accountName == null) {
                log.warn("Neither account nor organization set");
            } else if (organizationName == null) {
                orgs.add(accountName);
            } else if (accountName == null) {
                orgs.add(organizationName);
            } else {
                orgs.add(accountName + "/" + organizationName);
            }
        }
        return orgs;
    }

    /**
     * Fetches the profile of the user the token belongs to and the names of the accounts the token gives access to.
     *
     * @return the user's id, e-mail address and account names
     */
    @NotNull
    public static ActivationResult getUserProfile(@NotNull AzureToken accessToken, @NotNull ServerClient trustStore, @NotNull EventListener proxySettings, @NotNull ErrorReporter httpOptions, @Nullable ProcessContext certCallback) {
        // Fetch the user profile
        final AzureRequester api = new AzureRequester(accessToken, createDefaultSslSettings(trustStore, certCallback), httpOptions, proxySettings, () -> {
        });
        final RemoteUrl reqUrl = RemoteUrl
                .resolve(AzureConstants.BASE, "_apis/profile/profiles/me");
        final JSONObject rsp = (JSONObject) api.get(reqUrl.format(false), JSONObject.class);
        // Both fields are required, so a profile without an id or e-mail address fails here rather
        // than producing a partial result.
        final String id = JsonAccess.getRequired(rsp, "id", String.class);
        final String email = JsonAccess.getRequired(rsp, "emailAddress", String.class);
        final RemoteUrl reqUrl2 = RemoteUrl
                .resolve(AzureConstants.BASE, "_apis/accounts");
        final JSONArray entries = (JSONArray) api.get(reqUrl2.format(false), JSONArray.class);
        // A set, so an account name returned more than once appears only once.
        final Set<String> accounts = new HashSet<>();
        for (Object next : entries) {
            final JSONObject obj = (JSONObject) next;
            String account = JsonAccess.getRequired(obj, "AccountName", String.class);
            accounts.add(account);
        }
        return new ActivationResult(id, email, accounts);
    }

    /**
     * Resolves both base URLs once through config; a non-null projectName is appended to the
     * organization name, for example "org/proj".
     */
    public AzureDevOpsApi(@NotNull AzureOrganization hostSettings, @NotNull AzureHostConfig config, @NotNull AzureCredentials credentials, @Nullable String projectName, @NotNull ErrorReporter httpOptions, @NotNull EventListener proxySettings, @NotNull ServerClient trustStore, @NotNull ProcessContext certCallback) {
        this.hostSettings = hostSettings;
        this.config = config;
        this.credentials = credentials;
        this.httpOptions = httpOptions;
        this.proxySettings = proxySettings;
        this.trustStore = trustStore;
        this.certCallback = certCallback;
        this.projectBaseUrl = withTrailingSlash(config.getUrl(hostSettings.getName() + (projectName != null ? "/" + projectName : "")));
        this.orgBaseUrl = withTrailingSlash(config.getUrl(hostSettings.getName()));
    }

    @NotNull
    public AzureHostConfig getConfig() {
        return config;
    }

    @NotNull
    public AzureOrganization getHostSettings() {
        return hostSettings;
    }

    /**
     * Returns a copy scoped to another project that shares this instance's credentials, settings
     * and organization; a null project yields org-level URLs for both scopes.
     */
    public AzureDevOpsApi forPath(String project) {
        return new AzureDevOpsApi(hostSettings, config, credentials, project, httpOptions, proxySettings, trustStore, certCallback);
    }

    /**
     * Each HTTP verb builds the versioned URL for the scope, then delegates to a new requester, so
     * no requester state carries over between calls.
     */
    public Object get(@NotNull AzureScope scope, @NotNull String path, @Nullable Class cls) {
        return newRequester().get(buildUrl(scope, path), cls);
    }

    public Object post(@NotNull AzureScope scope, @NotNull String path, @NotNull Class cls, @NotNull JSONObject body) {
        return newRequester().post(buildUrl(scope, path), cls, body);
    }

    public Object put(@NotNull AzureScope scope, @NotNull String path, @NotNull Class cls, @NotNull JSONObject body) {
        return newRequester().put(buildUrl(scope, path), cls, body);
    }

    public Object patch(@NotNull AzureScope scope, @NotNull String path, @NotNull Class cls, @NotNull JSONObject body) {
        return newRequester().patch(buildUrl(scope, path), cls, body);
    }

    public void delete(@NotNull AzureScope scope, @NotNull String path) {
        newRequester().delete(buildUrl(scope, path));
    }

    /**
     * Fetches pages until one holds fewer than 50 items or paging is off, calling endPage after
     * each. With count values 50, 50 and 20, skip runs 0, 50, 100 and stops after three requests.
     */
    public void pageThrough(@NotNull AzureScope scope, @NotNull String path, boolean paged, @NotNull PageVisitor visitor) throws IOException {
        final String url = buildUrl(scope, path);

        int iteration = 0;
        AWAIT_PAGES: {
            // Allows at most getMaxPages() + 1 requests, because iteration starts at 0 and the
            // test is inclusive.
            while (iteration <= visitor.getMaxPages()) {
                // Appending with "&" relies on buildUrl always adding a query string.
                final String pageUrl = paged ? url + "&$top=50&$skip=" + iteration * 50 : url;
                final JSONObject response = (JSONObject) newRequester().get(pageUrl, JSONObject.class);
                // The response's count is compared with the page size of 50 to decide whether
                // another page may follow.
                long numItems = JsonAccess.getRequired(response, "count", Long.class);
                final JSONArray value = JsonAccess.getOptional(response, "value", JSONArray.class);
                for (Object anItem : value) {
                    final JSONObject item = (JSONObject) anItem;
                    visitor.accept(item);
                }
                visitor.endPage();

                // Continue walking the pagination
                if (numItems < 50 || !paged)
                    break AWAIT_PAGES;
                iteration++;
            }
            // Reached only when the loop condition fails, meaning every allowed page was full, so
            // the remaining results are reported as exceeding the limit.
            throw new PageLimitException();
        }
    }

    @NotNull
    public Protocol getAuthorizer() {
        return config.getProtocol();
    }

    /**
     * Picks the base URL by scope and adds api-version with "?" or "&", depending on whether path
     * already has a query. For example, "git/repos" becomes base + "git/repos?api-version=V". Any
     * other scope value throws.
     */
    @NotNull
    private String buildUrl(@NotNull AzureScope scope, @NotNull String path) {
        final String result;
        final String baseUrl;
        if (scope == AzureScope.project)
            baseUrl = projectBaseUrl;
        else if (scope == AzureScope.org)
            baseUrl = orgBaseUrl;
        else
            throw new IllegalTimestampException(String.valueOf(scope));
        result = baseUrl + path + (path.contains("?") ? "&" : "?") + "api-version=" + API_VERSION.getValue();
        return result;
    }

    /**
     * SSL settings, including any client-certificate key manager, are rebuilt on every request.
     * The requester receives the current token and a callback that persists the credentials.
     */
    @NotNull
    private AzureRequester newRequester() {
        final SslSettings sslSettings = createSslSettings(config, config.getHost(), trustStore, certCallback);
        return new AzureRequester(credentials.getToken(), sslSettings, httpOptions, proxySettings, () -> credentials.persist());
    }

    /**
     * The grant type is inserted without encoding, while the assertion, token and redirect URI are
     * URL-encoded.
     */
    @NotNull
    private static String buildTokenRequestBody(@NotNull String grantType, @NotNull String token) {
        return "client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer" +
                "&client_assertion=" + Strings.urlEncode(CLIENT_SECRET) +
                "&grant_type=" + grantType +
                "&assertion=" + Strings.urlEncode(token) +
                "&redirect_uri=" + Strings.urlEncode(APP_CALLBACK_URL);
    }

    /**
     * POSTs the form body and returns the reply parsed as a JSON object. Transport or HTTP
     * failures become HttpStatusException carrying the status code and, when readable, the error
     * body.
     */
    private static JSONObject sendTokenRequest(@NotNull URL url, @NotNull String body, @NotNull ServerClient trustStore, @NotNull ErrorReporter httpOptions, @NotNull EventListener proxySettings, @Nullable ProcessContext certCallback) throws IOException {
        log.info("Sending OAuth request " + url);
        final HttpURLConnection conn = Connections.open(url, httpOptions, proxySettings);
        final SslSettings sslSettings = createDefaultSslSettings(trustStore, certCallback);
        JsonAccess.configure(conn, sslSettings, url.toString(), new ParseState(), new ParseState());
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        // Closing the output stream completes the request body before the response is read.
        try (final OutputStream os = conn.getOutputStream()) {
            StreamUtil.copy(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), os);
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream for error statuses, so the error body is
        // read from getErrorStream instead.
        try {
            final InputStream is = conn.getInputStream();
            StreamUtil.copy(is, baos);
        } catch (IOException e) {
            String responseBody = null;
            try {
                final InputStream es = conn.getErrorStream();
                if (es != null)
                    responseBody = new String(StreamUtil.readAllBytes(es), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            // Failures while reading the error body are ignored, leaving the message null rather
            // than hiding the original exception.
            throw new HttpStatusException(responseBody, e, conn.getResponseCode());
        }
        final JSONParser parser = new JSONParser();
        final Object tokens;
        try {
            // Malformed JSON is rethrown as an IOException so callers handle a single exception
            // type.
            tokens = parser.parse(new StringReader(baos.toString(StandardCharsets.UTF_8)));
        } catch (ParseException e) {
            throw new IOException(e);
        }
        // A valid reply that is not an object, such as an array, is rejected.
        if (!(tokens instanceof JSONObject))
            throw new IOException("Invalid response type: '" + tokens.getClass() + "'");
        return (JSONObject) tokens;
    }

    private static String withTrailingSlash(RemoteUrl remoteUrl) {
        final String url = remoteUrl.toString();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The token endpoint is always resolved against AzureConstants.BASE, not the per-organization
     * host.
     */
    private static URL tokenUrl() throws MalformedURLException {
        final RemoteUrl remoteUrl = RemoteUrl
                .resolve(AzureConstants.BASE, "oauth2/token");
        return new URL(remoteUrl.format(false));
    }

    /**
     * Loads a key manager only when the organization configures a client certificate; otherwise
     * null is passed, so no client certificate is presented.
     */
    @NotNull
    private static SslSettings createSslSettings(@NotNull AzureHostConfig orgConfig, @Nullable String host, ServerClient trustStore, ProcessContext certCallback) {
        var clientCert = orgConfig.getSslClientCertificate();
        X509KeyManager keyManager = null;
        if (clientCert != null)
            keyManager = ClientCertificates.load(clientCert, orgConfig.getSslClientCertificatePassword());
        return new ClientCertSslSettings(host, trustStore, certCallback, keyManager);

    }

    /**
     * Used by the static entry points, which have no organization config and therefore present no
     * client certificate.
     */
    @NotNull
    private static SslSettings createDefaultSslSettings(ServerClient trustStore, ProcessContext certCallback) {
        return new FingerprintSslSettings(trustStore, certCallback);
    }
}
