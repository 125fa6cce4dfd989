/*
 * Builds the per-window service host. Most getters forward to the environment, while the blame
 * store, file handle factory, license manager and server connector are created once here and held
 * by this object. License handling depends on the source type: only a StoredLicenseSource gets a
 * LicenseMonitor, otherwise the monitor is null and the license manager receives null. The server
 * connector is created last and gets this context through its notification listener.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InvestigateContext implements InvestigateHost {

  private final InvestigateEnvironment environment;

  private final BlameStore store;
  private final FileHandleFactory cache;
  private final LicenseSource source;
  /**
   * Null whenever the license source is not a StoredLicenseSource, so callers of getFileLog must
   * handle null.
   */
  @Nullable
  private final LicenseMonitor fileLog;
  private final LicenseManager licenseManager;
  private final ServerConnector taskRunner;

  public InvestigateContext(InvestigateEnvironment environment, LicenseSource source) {
    this.environment = environment;
    // The handle factory is configured from the environment settings, and openFile delegates to
    // it.
    this.cache = new InvestigateFileHandleFactory(environment.getEnvironmentSettings());
    this.source = source;
    this.store = new BlameStore();

    RepositorySpec localRepositoryAccountProvider = environment.getAccountStore();
    ErrorReporter errorReporter = environment.getErrorReporter();

    // Only stored sources get a monitor, built from the error reporter, HTTP factory, connection
    // settings, executor and window host.
    if (source instanceof StoredLicenseSource) {
      this.fileLog = new LicenseMonitor((StoredLicenseSource) source, errorReporter,
          environment.getHttpClientFactory(), environment.getConnectionSettings(), environment.getExecutor(),
          environment.getWindowHost());
    } else {
      this.fileLog = null;
    }

    // Built after fileLog is assigned, so it receives the monitor, or null for non-stored sources.
    this.licenseManager = new LicenseManager(false, localRepositoryAccountProvider,
        source, fileLog, environment.getExecutor());

    LicenseProvider licenseProvider = environment.getLicenseProvider();
    ConnectorAdapter adapter = ConnectorFactory.createAdapter(licenseProvider, environment
        .getProductInfo(), environment.getClientInfo(), errorReporter, environment
        .getHttpClientFactory(), "sg", environment.getExecutor());
    // The connector reports app notifications to an InvestigateContextListener bound to this
    // context. It shares the same connection settings, HTTP factory and license provider as the
    // adapter.
    this.taskRunner = ConnectorFactory.createConnector(new InvestigateContextListener(this), environment
        .getConnectionSettings(), adapter, environment.getHttpClientFactory(), licenseProvider);
  }

  @NotNull
  @Override
  public Executor getExecutor() {
    return environment.getExecutor();
  }

  @NotNull
  @Override
  public FileHandle openFile(@NotNull Path path, @NotNull TextFileSupport supportedEncodings) {
    return cache.open(path, supportedEncodings);
  }

  /**
   * Closing calls the handle directly rather than going back through the factory.
   */
  @Override
  public void closeFile(@NotNull FileHandle resolver) {
    resolver.close();
  }

  @NotNull
  @Override
  public TextFileSupport detectEncoding(@NotNull Path path, @NotNull ProcessContext processContext) {
    return environment.detectEncoding(path, processContext);
  }

  @NotNull
  @Override
  public SettingsStore getSettings() {
    return environment.getSettingsStore();
  }

  @NotNull
  @Override
  public FileSystemService getFileSystem() {
    return environment.getServices().getFileSystem();
  }

  @Override
  @NotNull
  public FileLogCache getFileLogCache() {
    return environment.getFileLogCache();
  }

  @NotNull
  @Override
  public ActivationManager getLicenseManager() {
    return environment.getLicenseRegistry();
  }

  @NotNull
  @Override
  public TaskScheduler getTaskRunner() {
    return environment.getServices().getTaskRunner();
  }

  @NotNull
  @Override
  public IconCache getIconCache() {
    return environment.getIconCache();
  }

  @NotNull
  @Override
  public ClipboardService getClipboard() {
    return environment.getClipboardService();
  }

  @NotNull
  @Override
  public BlameStore getStore() {
    return store;
  }

  @NotNull
  @Override
  public DiffSettings getDiffSettings() {
    // Reads the preference service's current snapshot on each call, so the result follows
    // preference changes.
    return environment.getPreferenceService().getCurrent().getDiffSettings();
  }

  @NotNull
  @Override
  public TextComponentSettings getTextComponentSettings() {
    return environment.getTextComponentSettings();
  }

  @NotNull
  @Override
  public SyntaxRegistry getSyntaxRegistry() {
    return environment.getSyntaxRegistry();
  }

  @Nullable
  @Override
  public LicenseMonitor getFileLog() {
    return fileLog;
  }

  @NotNull
  @Override
  public LicenseSource getLicenseSource() {
    return source;
  }

  @NotNull
  public LicenseManager getLicenseManagerInstance() {
    return licenseManager;
  }

  @NotNull
  public ServerConnector getTaskRunnerInstance() {
    return taskRunner;
  }

  @NotNull
  public HttpClientFactory getRepositoryManager() {
    return environment.getHttpClientFactory();
  }

  @NotNull
  public Notifier getNotifier() {
    return environment.getNotifier();
  }
}
