/*
 * Tests the activation manager, the licence store, licence parsing and two settings pages against
 * a licence server started as a child Java process. Before any test, the server's port sets
 * several URL properties and both activation delays are set to zero; its later output lines go
 * into requests, and await polls that list for a request and a count. Each test builds its own
 * manager with create, using a licence file, a text file and a data directory in the test's
 * temporary directory. Tests therefore share only the server and its request log.
 */
package norterex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence check against the refusing stand-in (stubs/LicenseServerStub.java); no licence file here is signed.
 */
class LicenseTest {

  /**
   * Licence fields with no Signature line; tests add a signature, an activation key, or nothing.
   */
  private static final String UNSIGNED = "Name: Jane Doe\nEmails: jane@example.org\nFreeUpdatesUntil: 2099-12-31\nValidUntil: 2099-12-31\n";

  private static Process stub;
  private static String url;
  /**
   * Kept for the whole class, so counts include requests from earlier tests; await therefore
   * checks for at least a count, never an exact one.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;

  @BeforeAll
  static void startStub() throws Exception {
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/LicenseServerStub.java", "0")
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // The first output line, "port N", gives the base URL; a daemon thread reads the rest.
    url = "http://localhost:" + reader.readLine().substring("port ".length()) + "/";
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    thread.setDaemon(true);
    thread.start();

    System.setProperty("licensing.server.url", url);
    // Set once, before any manager is created, together with both activation delay properties at
    // 0.
    System.setProperty("licenseServerUrl", url + "licenses");
    System.setProperty("debug.activationManager.activation.initialDelay", "0");
    System.setProperty("debug.activationManager.activation.errorDelay", "0");
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @AfterEach
  void clearServerUrl() {
    // Only the on-premise test sets this, so clearing it after each test keeps it out of later
    // tests.
    System.clearProperty("opLicenseServer.url");
  }

  @Test
  void onPremiseServerRefusesSoTheStatusEndsNotLicensed() throws Exception {
    System.setProperty("opLicenseServer.url", url);
    // Runnable::run as the client's executor runs the tasks given to it synchronously, on the
    // calling thread.
    final ActivationManager manager = create("dev@example.org", Runnable::run);

    // With the on-premise URL set and no licence file, the status is NONE, the server is asked at
    // /v1/licenseOp, and no licence file is written.
    assertEquals(LicenseStatus.NONE, manager.getStatus());
    assertFalse(manager.isLicensed());
    await("POST /v1/licenseOp", 1);
    assertFalse(Files.exists(dir.resolve("license")));

    // Verifying the server's URL ends in CertificateException after a health request reaches it.
    assertThrows(CertificateException.class, () -> manager.verifyServerUrl(url + "v1"));
    await("GET /v1/healthz", 1);

    // A manager whose email supplier returns an empty string gets ERROR with a message instead of
    // a licence.
    final ConfigData noEmail = create("", Runnable::run).requestLicense(url);
    assertEquals(LicenseStatus.ERROR, noEmail.first);
    assertEquals("Missing Git email address.", noEmail.second);
  }

  @Test
  void activationIsRefusedAndRescheduled() throws Exception {
    // The file has a Signature line, so loadLicenseFile returns a licence, but that licence still
    // does not count as licensed.
    Files.writeString(dir.resolve("license"), UNSIGNED + "Signature: AQAB\n");
    final ActivationManager manager = create("dev@example.org", Runnable::run);
    final License license = manager.loadLicenseFile(false);
    assertNotNull(license);
    // as if loaded: the activation check runs only for a loaded licence; this one still isn't licensed
    manager.setLicense(license.getContent(), license, null);
    assertFalse(manager.isLicensed());

    // Runs only the first two tasks inline and counts each one down; later submissions are
    // dropped, so the rescheduled check stops after two rounds instead of repeating.
    final AtomicInteger runs = new AtomicInteger();
    final CountDownLatch twice = new CountDownLatch(2);
    final Executor firstTwo = runnable -> {
      if (runs.incrementAndGet() <= 2) {
        runnable.run();
        twice.countDown();
      }
    };
    manager.scheduleInitialCheck(firstTwo);
    assertTrue(twice.await(30, TimeUnit.SECONDS));
    // Both rounds reach the server and are refused, and no activation file is written.
    await("POST /activate", 2);
    assertFalse(Files.exists(dir.resolve("activation")));
  }

  @Test
  void missingFileIsNoneAndUnverifiedFilesAreInvalid() throws Exception {
    final ActivationManager manager = create("dev@example.org", Runnable::run);
    // With no licence file the status is NONE.
    assertEquals(LicenseStatus.NONE, manager.checkLicenseFile());

    final Path licensePath = dir.resolve("license");
    final LicenseStore store = new LicenseStore(licensePath, dir.resolve("license.txt"), dir);
    // The Signature value is long but does not verify: the store reads the file, getStatus reports
    // INVALID, and read throws CertificateException.
    Files.writeString(licensePath, UNSIGNED + "Signature: " + "QUJD".repeat(171) + "\n");
    final License tampered = store.readLicense(licensePath);
    assertNotNull(tampered);
    assertEquals(LicenseStatus.INVALID, store.getStatus(tampered.getContent()));
    assertThrows(CertificateException.class, () -> store.read(new ByteSource(tampered.getBytes())));
    // an invalid licence without activation key falls back to the evaluation, and there is none
    assertEquals(LicenseStatus.NONE, manager.checkLicenseFile());
    // Both install and activate reject the licence that fails verification.
    assertThrows(LicenseException.class, () -> manager.installLicense(tampered));
    assertThrows(LicenseException.class, () -> manager.activateLicenseFile(tampered));

    // With an activation key and no signature, the file is INVALID rather than NONE, unlike the
    // file above.
    Files.writeString(licensePath, "ActivationKey: K1\n" + UNSIGNED);
    assertEquals(LicenseStatus.INVALID, manager.checkLicenseFile());
    assertFalse(manager.isLicensed());

    // Raw evaluation data with a product line and the current instant; installEvaluation rejects
    // it and the manager stays unlicensed.
    final byte[] evaluation = ("Product: NorteRex\nEvaluationAt: " + new Date().toInstant() + "\n").getBytes(StandardCharsets.UTF_8);
    assertThrows(LicenseException.class, () -> manager.installEvaluation(new LicenseData() {
      public Date getActivationDate() {
        return new Date();
      }

      public byte[] getRawData() {
        return evaluation;
      }
    }));
    assertFalse(manager.isLicensed());
  }

  @Test
  void clientServicesAreRefused() throws Exception {
    // A file with no Signature line at all.
    Files.writeString(dir.resolve("license"), UNSIGNED);
    final ActivationManager manager = create("dev@example.org", Runnable::run);

    // Refreshing asks the server at /licenses and ends in NONE.
    assertEquals(LicenseStatus.NONE, manager.refreshLicense());
    await("POST /licenses", 1);
    // The result for NONE is enabled; the result for null is not.
    assertTrue(manager.getLicenseResult(LicenseStatus.NONE).isEnabled());
    assertFalse(manager.getLicenseResult(null).isEnabled());

    final Callback callback = new Callback();
    // The usage event goes to the same /licenses endpoint, so the second request counted includes
    // the refresh above; the callback is not active afterwards.
    manager.sendRequest(new UsageEvent("start"), callback);
    assertFalse(callback.isActive());
    await("POST /licenses", 2);

    final License license = manager.loadLicenseFile(false);
    manager.setLicense(license.getContent(), license, null);
    final AtomicBoolean askedToActivate = new AtomicBoolean();
    // askedToActivate is read right after scheduleTask returns, so the task must have run before
    // that.
    manager.scheduleTask(() -> askedToActivate.set(true));
    assertTrue(askedToActivate.get());
  }

  @Test
  void licenseContentAndItsSummaryPanel() throws Exception {
    // A licence without a Type field parses as professional.
    final ResponseData data = new ResponseData();
    data.put("Name", "Jane Doe");
    data.put("Emails", "jane@example.org\tjd@example.org");
    data.put("FreeUpdatesUntil", "2030-01-31");
    data.put("ValidUntil", "2031-01-31");
    data.put("Seats", "3");
    final LicenseInfo3 legacy = LicenseInfo3.parse(data, null);
    assertEquals(LicenseType.professional, legacy.getType());
    assertEquals("2024-01-31", ResponseData.formatDate(legacy.getValidUntil(), ""));

    // A subscription id without ValidUntil makes parse throw ResponseException.
    data.put("SubscriptionId", "S1");
    data.put("ValidUntil", null);
    assertThrows(ResponseException.class, () -> LicenseInfo3.parse(data, null));

    final ResponseData hobby = new ResponseData();
    // Type hobby gives nonCommercial; adding DemoUntil turns the same fields into evaluation.
    hobby.put("Type", "hobby");
    hobby.put("ValidUntil", "2030-01-31");
    hobby.put("Name", "Jane Doe");
    assertEquals(LicenseType.nonCommercial, LicenseInfo3.parse(hobby, null).getType());
    hobby.put("DemoUntil", "2030-01-31");
    assertEquals(LicenseType.evaluation, LicenseInfo3.parse(hobby, null).getType());

    final LicenseInfo2 view = new LicenseInfo2(create("dev@example.org", Runnable::run), legacy);
    final LicenseSummary summary = view.getLabel();
    final Map<Object, Object> fields = new HashMap<>();
    // Summary entries are collected by key; although Emails holds two addresses separated by a
    // tab, the Email entry shows only the first.
    for (Object entry : summary.getEntries()) {
      fields.put(((Map.Entry<?, ?>) entry).getKey(), ((Map.Entry<?, ?>) entry).getValue());
    }
    assertEquals("Jane Doe", fields.get("Name"));
    assertEquals("jane@example.org", fields.get("Email"));
    assertEquals("2030-01-31", fields.get("Free Updates Until"));

    // Disposed in finally so that a later test gets a new display.
    final Display display = ThreadChecker.getDisplay();
    try {
      final Shell shell = new Shell(display);
      final Composite panel = LicenseSummaryUi.createSummaryPanel(summary, null, shell);
      // The panel must have one InfoRow for each summary entry.
      assertEquals(fields.size(), java.util.Arrays.stream(panel.getChildren()).filter(InfoRow.class::isInstance).count());
    }
    finally {
      display.dispose();
    }
  }

  @Test
  void statisticsSettingsAreLoadedAndSaved() throws Exception {
    final Path file = dir.resolve("settings.properties");
    final SettingsStore store = new SettingsStore(file);
    // Usage statistics are turned off before the page is built; the gravatar box must load
    // unchecked, then it is checked and saved.
    store.setUsageStats(false);
    final Display display = ThreadChecker.getDisplay();
    try {
      final StatisticsSettingsPage page = new StatisticsSettingsPage(new RepositoryCache(dir.resolve("images")), false, store);
      page.createControl(new Shell(display));
      page.loadSettings(store);
      assertFalse(page.gravatarCheckbox.isSelected());
      page.gravatarCheckbox.setSelected(true);
      page.saveSettings(store);
    }
    finally {
      display.dispose();
    }

    // A new store over the same file must read back avatars enabled, usage statistics off and
    // crash reports on.
    final SettingsStore restarted = new SettingsStore(file);
    assertTrue(restarted.getAvatars().isEnabled());
    assertFalse(restarted.isUsageStats());
    assertTrue(restarted.isCrashReports());
  }

  /**
   * A manager named with a fixed email supplier, a reporter and listener that do nothing, and its
   * client started with the given executor.
   */
  private ActivationManager create(String email, Executor executor) {
    final LicenseStore store = new LicenseStore(dir.resolve("license"), dir.resolve("license.txt"), dir);
    final ActivationManager manager = new ActivationManager("NorteRex", store, new ServerSettings("25", "1", 25100), new HashMap<>());
    manager.configure(() -> email, () -> null, new ErrorReporter() {
    }, new EventListener() {
    });
    manager.initClient(executor);
    return manager;
  }

  /**
   * Polls every 50 ms, up to 100 times (about five seconds), and then asserts with the whole
   * request log in the message.
   */
  private static void await(String request, int count) throws InterruptedException {
    for (int i = 0; i < 100 && requests.stream().filter(request::equals).count() < count; i++) {
      Thread.sleep(50);
    }
    assertTrue(requests.stream().filter(request::equals).count() >= count, request + " in " + requests);
  }
}
