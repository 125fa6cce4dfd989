/*
 * Runs Azure DevOps account handling against a separate Java process started from
 * stubs/HostingStub.java, which serves 120 bare repositories and prints each request it receives.
 * Tests check that an account's settings and secrets survive a fresh load while the secrets stay
 * out of the plain settings file. They also check that a refresh grant is made once and then
 * served from cache, that repository lists arrive in pages within a limit, and that a refused
 * access token is dropped. A last test runs an in-process HTTPS server with a self-signed
 * certificate to check fingerprint trust and client certificate offering.
 */
package norterex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import org.eclipse.jgit.api.Git;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Azure DevOps accounts against the stand-in (stubs/HostingStub.java): settings and secrets stored and read back, OAuth
 * tokens, paged REST lists; and the TLS trust of the hosting clients against a local HTTPS server.
 */
class AzureDevOpsTest {

  /**
   * Empty anonymous implementations, so every call on them uses the interfaces' default methods.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };
  private static final ErrorReporter OPTIONS = new ErrorReporter() {
  };
  private static final EventListener LISTENER = new EventListener() {
  };
  /**
   * Prefixes of the request lines the server process prints, used with count to tell how many
   * token and list calls were made.
   */
  private static final String TOKEN_REQUEST = "POST /oauth2/token";
  private static final String LIST_REQUEST = "GET /azure/azure/_apis/git/repositories";

  /**
   * A static temporary directory is shared by the whole class and holds the served repositories
   * for the server's whole life.
   */
  @TempDir
  static Path served;
  private static Process stub;
  private static String url;
  private static String personalToken;
  /**
   * Filled by a daemon reader thread while tests read it, hence a copy-on-write list.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;

  @BeforeAll
  static void startStub() throws Exception {
    // 120 repositories take more than one page, so listing them needs several requests.
    for (int i = 0; i < 120; i++) {
      Git.init().setBare(true).setDirectory(served.resolve("azure/repository" + i + ".git").toFile()).call().close();
    }
    // Port 0 lets the server pick a free port; its output is merged with its error stream into one
    // reader.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/HostingStub.java", "0", served.toString(), "jane")
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // The first two lines are the port and the personal token, read in this order before the rest
    // of the output goes to the logging thread.
    url = "http://127.0.0.1:" + reader.readLine().substring("port ".length()) + "/";
    personalToken = reader.readLine().substring("token ".length());
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    // Daemon, so a server that never closes its output cannot keep the JVM running.
    thread.setDaemon(true);
    thread.start();
    System.setProperty("azure.url", url);
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @Test
  void accountWrittenIsReadBackByANewStoreWithItsSecretsOnlyInTheSecureStore() throws Exception {
    // Both stores point at the same secure file; a new RepositorySpec on it later acts as a
    // restart.
    final RepositorySpec secureStore = new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE));
    final AzureConfigStore written = new AzureConfigStore(null, secureStore);
    final AzureConfigState state = account(written.getObject(), "jane@example.com");
    state.setName("Azure");
    state.setRefreshToken("refresh-secret");
    state.setManualAccessToken("manual-secret");
    state.setSslClientCertificate(dir.resolve("client.p12"));
    state.setSslClientCertificatePassword("password-secret");
    written.setOverride(state);
    final SettingsStore settings = new SettingsStore(dir.resolve(Main.SETTINGS_FILE));
    // getOrCreateConfig builds a Preferences under hosting.account.0 in the settings file, and
    // commitChanges on a new store built from it writes the values out.
    new AzureConfigStore(written.getOrCreateConfig(() -> new Preferences(settings, "hosting.account.0")), secureStore).commitChanges();

    final RepositorySpec restartedSecureStore = new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE));
    // New SettingsStore and RepositorySpec objects read the files from disk, so nothing is served
    // from the first objects.
    final AzureConfigStore read = new AzureConfigStore(new Preferences(new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), "hosting.account.0"),
                                                       restartedSecureStore);
    assertEquals("Azure", read.getName());
    assertEquals(url, read.getRootUrl().toString());
    assertEquals("id-jane", read.getUserId());
    assertEquals("jane@example.com", read.getEmail());
    assertEquals(Set.of("azure"), read.getAccounts());
    // The secrets are reached only through tryFetchSettings with the secure store.
    final AzureConfigState readState = (AzureConfigState) read.tryFetchSettings(restartedSecureStore, null);
    assertEquals("refresh-secret", readState.getRefreshToken());
    assertEquals("manual-secret", readState.getManualAccessToken());
    assertEquals("password-secret", readState.getSslClientCertificatePassword());
    assertEquals(dir.resolve("client.p12"), readState.getSslClientCertificate());
    assertEquals("jane@example.com", readState.getEmail());
    final String settingsText = Files.readString(dir.resolve(Main.SETTINGS_FILE));
    final String secureText = Files.readString(dir.resolve(AppContext.SECURE_STORE_FILE));
    // Each secret must appear in the secure file and not in the settings file.
    for (String secret : List.of("refresh-secret", "manual-secret", "password-secret")) {
      assertFalse(settingsText.contains(secret), secret);
      assertTrue(secureText.contains(secret), secret);
    }
  }

  @Test
  void refreshGrantStoresTheNewTokenOnceThenTheCacheServesItAndRepositoriesComeInPages() throws Exception {
    final HostingProviderStore store = store();
    final HttpURLConnection authorize = (HttpURLConnection) URI.create(url + "oauth2/authorize?redirect_uri=http%3A%2F%2F127.0.0.1%2Fcallback").toURL()
      .openConnection();
    // Redirects are not followed, so the Location header carrying the authorization code can be
    // read directly.
    authorize.setInstanceFollowRedirects(false);
    final String code = authorize.getHeaderField("Location").replaceFirst(".*code=", "");
    // The code is traded for tokens, and the first one is used as the refresh token.
    final Pair tokens = AzureDevOpsApi.getTokensFromJwt(code, store, LISTENER, OPTIONS, CONTEXT);
    final AzureConfigState state = account(new Object(), "jane@example.com");
    state.setRefreshToken((String) tokens.first);
    final AtomicInteger callbacks = new AtomicInteger();
    // Token requests so far, so the later check counts only the calls made from here on.
    final int tokenRequests = count(TOKEN_REQUEST);

    // A refresh grant replaces the stored refresh token and calls the callback once.
    final AzureCredentials credentials = AzureDevOpsApi.getCredentials(state, store, LISTENER, OPTIONS, CONTEXT, callbacks::incrementAndGet);
    final String refreshToken = state.getRefreshToken();
    assertNotEquals(tokens.first, refreshToken);
    assertEquals(1, callbacks.get());
    // The second call is served from cache: same access token, unchanged refresh token, no new
    // callback, and just one token request in the server's log.
    final AzureCredentials cached = AzureDevOpsApi.getCredentials(state, store, LISTENER, OPTIONS, CONTEXT, callbacks::incrementAndGet);
    assertEquals(credentials.getToken().getValue(), cached.getToken().getValue());
    assertEquals(refreshToken, state.getRefreshToken());
    assertEquals(1, callbacks.get());
    assertEquals(tokenRequests + 1, count(TOKEN_REQUEST));

    final AzureDevOpsApi api = new AzureDevOpsApi(new AzureOrganization("azure"), state, cached, "azure", OPTIONS, LISTENER, store, CONTEXT);
    // A limit of 10 lets all 120 repositories through in three list requests, while a limit of 1
    // raises PageLimitException.
    final PageVisitor visitor = new PageVisitor(10);
    final int listRequests = count(LIST_REQUEST);
    api.pageThrough(AzureScope.project, "_apis/git/repositories", true, visitor);
    assertEquals(120, visitor.getItems().size());
    assertEquals(listRequests + 3, count(LIST_REQUEST));
    assertThrows(PageLimitException.class, () -> api.pageThrough(AzureScope.project, "_apis/git/repositories", true, new PageVisitor(1)));

    // An unknown refresh token makes the server refuse the grant, which surfaces as
    // AzureAuthException.
    final AzureConfigState refused = account(new Object(), "refused@example.com");
    refused.setRefreshToken("refresh-unknown");
    assertThrows(AzureAuthException.class, () -> AzureDevOpsApi.getCredentials(refused, store, LISTENER, OPTIONS, CONTEXT, callbacks::incrementAndGet));
  }

  @Test
  void manualTokenReadsTheProfileAndARefusedAccessTokenIsDroppedFromTheCache() throws Exception {
    final HostingProviderStore store = store();
    // The personal token printed by the server at startup reads the profile: user id, email and
    // the set of account names.
    final ActivationResult profile = AzureDevOpsApi.getUserProfile(new AzureToken(personalToken, true), store, LISTENER, OPTIONS, CONTEXT);
    assertEquals("id-jane", profile.a);
    assertEquals("jane@example.com", profile.b);
    assertEquals(Set.of("azure"), profile.c);

    final AzureConfigState state = account(new Object(), "stale@example.com");
    // The server does not know this access token; its expiry is never reached, so getCredentials
    // uses it without a new grant.
    state.cacheConnection(new AccessTokenCache("access-stale", Long.MAX_VALUE));
    final AzureCredentials stale = AzureDevOpsApi.getCredentials(state, store, LISTENER, OPTIONS, CONTEXT, null);
    final AzureDevOpsApi api = new AzureDevOpsApi(new AzureOrganization("azure"), state, stale, "azure", OPTIONS, LISTENER, store, CONTEXT);
    // The 401 reply both surfaces as HttpStatusException and clears the cached connection from the
    // state.
    assertEquals(401, assertThrows(HttpStatusException.class, () -> api.get(AzureScope.project, "_apis/git/repositories", JSONObject.class)).getStatusCode());
    assertNull(state.getCachedConnection());
  }

  @Test
  void selfSignedServerIsTrustedOnceTheStoreHoldsItsFingerprintAndTheClientCertificateIsOffered() throws Exception {
    final Path keyStore = dir.resolve("localhost.p12");
    // keytool from the running JDK makes a self-signed RSA key for localhost, the host name the
    // client connects to.
    keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret");
    // The SHA1 fingerprint is cut out of keytool's verbose listing with a regular expression.
    final String fingerprint = keytool("-list", "-v", "-keystore", keyStore.toString(), "-storepass", "secret").replaceFirst("(?s).*SHA1: (\\S+).*", "$1");
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      keys.load(in, "secret".toCharArray());
    }
    final KeyManagerFactory serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    serverKeys.init(keys, "secret".toCharArray());
    final List<X509Certificate> offered = new CopyOnWriteArrayList<>();
    final SSLContext serverContext = SSLContext.getInstance("TLS");
    // The server's trust manager accepts any client chain and records its first certificate, so
    // the test can see whether one was offered.
    serverContext.init(serverKeys.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
        offered.add(chain[0]);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
      @Override
      public void configure(HttpsParameters params) {
        // Wanting rather than needing client auth lets clients without a certificate finish the
        // handshake too.
        params.setWantClientAuth(true);
      }
    });
    server.createContext("/", exchange -> {
      // Length -1 sends status 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      final String https = "https://localhost:" + server.getAddress().getPort() + "/";
      final SettingsStore settings = new SettingsStore(dir.resolve(Main.SETTINGS_FILE));
      final HostingProviderStore store = new HostingProviderStore(settings, new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE)));
      // Before a fingerprint is stored, the self-signed certificate fails the handshake.
      assertThrows(SSLHandshakeException.class, () -> status(https, new FingerprintSslSettings(store, CONTEXT)));
      // Storing the fingerprint under hosting.certificates plus the host name makes the same kind
      // of client trust the server.
      settings.set("hosting.certificates.localhost", fingerprint);
      assertEquals(204, status(https, new FingerprintSslSettings(store, CONTEXT)));
      // Fingerprint trust alone offers no client certificate.
      assertTrue(offered.isEmpty());
      // ClientCertSslSettings offers the certificate loaded from the same keystore, which the
      // server then records.
      assertEquals(204, status(https, new ClientCertSslSettings("localhost", store, CONTEXT, ClientCertificates.load(keyStore, "secret"))));
      assertEquals(keys.getCertificate("localhost"), offered.get(0));
    }
    finally {
      // stop(0) doesn't wait for running exchanges to finish.
      server.stop(0);
    }
  }

  /**
   * An account for the server's URL with a fixed user id, the given email and the one account name
   * azure.
   */
  private AzureConfigState account(Object key, String email) {
    final AzureConfigState state = new AzureConfigState(key);
    state.setRootUrl(RemoteUrl.parse(url));
    state.setAccountInfo(new ActivationResult<>("id-jane", email, Set.of("azure")));
    return state;
  }

  private HostingProviderStore store() throws Exception {
    return new HostingProviderStore(new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE)));
  }

  /**
   * @return the stand-in's requests so far that start with the prefix, once it has logged every earlier one
   */
  private static int count(String prefix) throws Exception {
    // The current size and nanoTime make each fence path unique; once its request line appears,
    // every earlier line has been read. The wait gives up after 10 seconds, in which case the
    // count may come out short.
    final String fence = "fence-" + requests.size() + "-" + System.nanoTime();
    ((HttpURLConnection) URI.create(url + fence).toURL().openConnection()).getResponseCode();
    final long end = System.currentTimeMillis() + 10_000;
    while (!requests.contains("GET /" + fence) && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    return (int) requests.stream().filter(line -> line.startsWith(prefix)).count();
  }

  private static int status(String url, SslSettings sslSettings) throws Exception {
    // Opens the connection, applies the SSL settings and returns only the status code,
    // disconnecting either way.
    final HttpURLConnection connection = Connections.open(URI.create(url).toURL(), OPTIONS, LISTENER);
    JsonAccess.configure(connection, sslSettings, url, new ParseState(), new ParseState());
    try {
      return connection.getResponseCode();
    }
    finally {
      connection.disconnect();
    }
  }

  private static String keytool(String... args) throws Exception {
    // Runs keytool from the current JDK and fails the test, showing its output, on a non-zero
    // exit.
    final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    return output;
  }
}
