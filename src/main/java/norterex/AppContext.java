/*
 * One object implements the program's many service interfaces, so many getters return the context
 * itself. The others hand out fields built once in the constructor, or objects made anew on each
 * call. The constructor places the secure store beside the settings file and gives both to the
 * hosting provider store. The credentials factory and the SSL settings later read that provider
 * store. openTransaction and createAuthenticator combine the Git executable from the settings, the
 * shared executor and the shared HTTP factory. The log window opener is the only field set after
 * construction.
 */
package norterex;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the program's windows share: the settings, the licence, the executor, the secure store and the program's
 * services. It is the Investigate window's environment too; the repository view hands it the log opener.
 */
public final class AppContext implements ApplicationContext, InvestigateEnvironment, AppServices, UiContext, WindowContainer, WindowHost, ErrorReporter,
                                         PreferenceService, FileSystemService, TaskScheduler, IconCache, ClipboardService, FileLogCache, EnvironmentSettings,
                                         com.syntevo.norterex.AppContext, IntegrationServices, com.syntevo.norterex.NorteRexContext, RefCache, GraphFilters,
                                         RepositoryStorage, TreeSettings, IssueSupport, CommitFormatter, PlatformSupport, RepositorySupport, RowInspector {
   /**
    * Resolved as a sibling of the settings file; for example, settings at cfg/app.properties give
    * cfg/secure.properties.
    */
   static final String SECURE_STORE_FILE = "secure.properties";

   private final UiTheme theme;
   private final SettingsStore settings;
   private final SettingsMigration settingsMigration;
   private final RepositorySpec secureStore;
   private final HostingProviderStore hostingProviders;
   private final ActivationManager activationManager;
   private final Executor executor;
   /**
    * These services are created once with the context and shared by every window that uses it.
    */
   private final SyntaxRegistry syntaxRegistry = new SyntaxRegistry();
   private final MessageBundle messageBundle;
   private final Notifier notifier = new Notifier();
   private final SettingsNotifier settingsNotifier = new SettingsNotifier();
   private final AppLifecycle appLifecycle = new AppLifecycle();
   private final HttpClientFactory httpClientFactory = new HttpClientFactory();
   private final TextComponentSettings textComponentSettings = new TextComponentSettings();
   private final Preferences preferences;
   private final ContentCache contentCache = new ContentCache();
   private final GraphSettings graphSettings = new GraphSettings();
   /**
    * The constructor doesn't set this; setLogWindowOpener must run before getLogWindowOpener,
    * which returns the field as it stands.
    */
   private LogWindowOpener logWindowOpener;

   public AppContext(@NotNull UiTheme theme, @NotNull SettingsStore settings, @NotNull ActivationManager activationManager, @NotNull Executor executor) {
      this.theme = theme;
      this.settings = settings;
      this.settingsMigration = new SettingsMigration(settings);
      // Made absolute first so the path has a parent directory even when the settings file was
      // named without one.
      this.secureStore = new RepositorySpec(settings.getFile().toAbsolutePath().resolveSibling(SECURE_STORE_FILE));
      // Must follow the secure store's creation, since the provider store is handed that store.
      this.hostingProviders = new HostingProviderStore(settings, secureStore);
      this.activationManager = activationManager;
      this.executor = executor;
      // MessageBundle itself derives its file from the settings.
      this.messageBundle = new MessageBundle(MessageBundle.getSentFile(settings));
      this.preferences = new Preferences(settings, "std");
   }

   /**
    * The hosting accounts; their tokens lie in the secure store beside the settings.
    */
   @NotNull
   @Override
   public HostingProviderStore getHostingProviders() {
      return hostingProviders;
   }

   @NotNull
   public UiTheme getTheme() {
      return theme;
   }

   @NotNull
   @Override
   public SettingsStore getSettings() {
      return settings;
   }

   @NotNull
   public WindowSettings getWindowSettings() {
      return settings.getWindowSettings();
   }

   @NotNull
   @Override
   public SettingsMigration getSettingsMigration() {
      return settingsMigration;
   }

   /**
    * The layout, UI, store and current settings are all the one settings object, so a change made
    * through any of them shows through all.
    */
   @NotNull
   @Override
   public SettingsStore getLayoutSettings() {
      return settings;
   }

   @NotNull
   @Override
   public SettingsStore getUiSettings() {
      return settings;
   }

   /**
    * The repository view's way to open a log, which the Investigate window's log actions end in.
    */
   public void setLogWindowOpener(@NotNull LogWindowOpener logWindowOpener) {
      this.logWindowOpener = logWindowOpener;
   }

   @NotNull
   @Override
   public LogWindowOpener getLogWindowOpener() {
      return logWindowOpener;
   }

   /**
    * The context is its own window host and main window container.
    */
   @NotNull
   @Override
   public WindowHost getWindowHost() {
      return this;
   }

   @NotNull
   @Override
   public WindowContainer getMainWindow() {
      return this;
   }

   /**
    * getExecutor and getScheduler return the same executor, which createAuthenticator also hands
    * to each Git process command.
    */
   @NotNull
   @Override
   public Executor getExecutor() {
      return executor;
   }

   @NotNull
   @Override
   public SettingsStore getSettingsStore() {
      return settings;
   }

   @NotNull
   @Override
   public SettingsStore getCurrent() {
      return settings;
   }

   @NotNull
   @Override
   public AppServices getServices() {
      return this;
   }

   /**
    * getLicenseRegistry and getLicenseManager return the same activation manager.
    */
   @NotNull
   @Override
   public ActivationManager getLicenseRegistry() {
      return activationManager;
   }

   @NotNull
   @Override
   public LicenseStore getLicenseStore() {
      return activationManager.getLicenseStore();
   }

   @NotNull
   @Override
   @SuppressWarnings("deprecation")
   public LicenseProvider getLicenseProvider() {
      // Delegates to the manager's deprecated accessor; the annotation silences the deprecation
      // warning.
      return activationManager.getLicenseProvider();
   }

   /**
    * Both this and getProductInfo return process-wide instances, not state held by this context.
    */
   @NotNull
   @Override
   public Registry getClientInfo() {
      return Registry.getInstance();
   }

   @NotNull
   @Override
   public ProductVersion getProductInfo() {
      return ProductVersion.getInstance();
   }

   @NotNull
   @Override
   public RepositorySpec getAccountStore() {
      return secureStore;
   }

   /**
    * Opens the repository of the layout at its location, its commands run with the Git executable.
    */
   @NotNull
   @Override
   public RepoTransaction openTransaction(@NotNull GraphLayout layout, int flags, boolean interactive, @NotNull ProcessContext context) {
      // Builds a new repository on each call. Its command context is at the layout's path, which
      // must be present, and its commands run through a forwarding runner around a fresh
      // authenticator. It uses default-scope store options.
      return new RepoTransaction(new Repository(new CommandContext(Preconditions.checkNotNull(layout.getPath()), context),
                                                new ForwardingCommandRunner(createAuthenticator(interactive, context)), new StoreOptions(ConfigScope2.DEFAULT)));
   }

   @NotNull
   @Override
   public SslSettings getConnectionSettings() {
      // Built anew on each call from the hosting providers and this context.
      return new ClientCertSslSettings(null, hostingProviders, this, null);
   }

   @NotNull
   @Override
   public HttpClientFactory getHttpClientFactory() {
      return httpClientFactory;
   }

   /**
    * The windows' requests go through the program's connections.
    */
   @NotNull
   @Override
   public HttpClientFactory createConnectionContext(@NotNull ProcessContext context) {
      // Every caller gets the one shared factory, the same one that getHttpClientFactory and
      // getClient return and that createAuthenticator's ApiClient uses.
      return httpClientFactory;
   }

   @NotNull
   @Override
   public ErrorReporter getErrorReporter() {
      return this;
   }

   @NotNull
   @Override
   public UiContext getUiContext() {
      return this;
   }

   @NotNull
   @Override
   public SettingsNotifier getSettingsNotifier() {
      return settingsNotifier;
   }

   @NotNull
   @Override
   public Notifier getNotifier() {
      return notifier;
   }

   @NotNull
   @Override
   public AppLifecycle getAppLifecycle() {
      return appLifecycle;
   }

   @NotNull
   @Override
   public SyntaxRegistry getSyntaxRegistry() {
      return syntaxRegistry;
   }

   @NotNull
   @Override
   public MessageBundle getMessageBundle() {
      return messageBundle;
   }

   @NotNull
   @Override
   public TextComponentSettings getTextComponentSettings() {
      return textComponentSettings;
   }

   @NotNull
   @Override
   public PreferenceService getPreferenceService() {
      return this;
   }

   /**
    * The encoding and line separators of a file of a repository's work tree.
    */
   @NotNull
   @Override
   public TextFileSupport detectEncoding(@NotNull Path path, @NotNull ProcessContext processContext) {
      // The path is normalized and made absolute so parents and relativize see clean segments; for
      // example, a/./b/../c.txt becomes a/c.txt under the working directory.
      final Path file = path.toAbsolutePath().normalize();
      Path directory = file.getParent();
      // Walks up to the nearest directory holding a .git entry, either a directory or a file. For
      // example, for repo/src/A.java with repo/.git present, the walk stops at repo. If none is
      // found, directory ends up null.
      while (directory != null && !Files.exists(directory.resolve(".git"))) {
         directory = directory.getParent();
      }
      try {
         // If the walk found no repository, the check fails with a message naming the file.
         final RepositoryLocation location = RepositoryLocation.locate(Preconditions.checkNotNull(directory, () -> file + " is in no repository"), ConfigScope2.DEFAULT);
         // Builds the repository-relative path with forward slashes, as Git writes paths; for
         // example, src\A.java on Windows becomes src/A.java.
         final FilePathSpec filePath = FilePathSpec.parse(directory.relativize(file).toString().replace(File.separatorChar, '/'));
         return TextFileSupport.create(new RepoPathPair(GitDirectory.of(location.getGitDir()), filePath), false, ConfigScope2.DEFAULT);
      }
      catch (LookupException e) {
         // Lookup failures are rethrown unchecked, keeping their message and cause.
         throw new IllegalArgumentException(e.getMessage(), e);
      }
   }

   @NotNull
   @Override
   public FileSystemService getFileSystem() {
      return this;
   }

   @NotNull
   @Override
   public TaskScheduler getTaskRunner() {
      return this;
   }

   @NotNull
   @Override
   public IconCache getIconCache() {
      return this;
   }

   @NotNull
   @Override
   public ClipboardService getClipboardService() {
      return this;
   }

   @NotNull
   @Override
   public FileLogCache getFileLogCache() {
      return this;
   }

   @NotNull
   @Override
   public EnvironmentSettings getEnvironmentSettings() {
      return this;
   }

   @NotNull
   @Override
   public Executor getScheduler() {
      return executor;
   }

   @NotNull
   @Override
   public FileSystem getFileWatcher() {
      // The platform's default file system.
      return FileSystems.getDefault();
   }

   @NotNull
   @Override
   public Preferences getPreferences() {
      return preferences;
   }

   @NotNull
   @Override
   public ActivationManager getLicenseManager() {
      return activationManager;
   }

   @NotNull
   @Override
   public RepositoryOpener getGitExecutable() {
      // The executable path is read from the settings on each call.
      return new RepositoryOpener(ProcessCommand.configFor(settings.getGitSettings().getGitExecutable().getExecutablePath()));
   }

   @NotNull
   @Override
   public ProcessCommand createAuthenticator(boolean interactive, @NotNull ProcessContext context) {
      // A new Git process command on each call. Its credentials factory receives the hosting
      // providers, the message bundle, this context and an ApiClient on the shared HTTP factory,
      // built with the caller's ProcessContext.
      return new ProcessCommand(settings.getGitSettings().getGitExecutable().getExecutablePath(), executor, ProcessMode.DEFAULT, CommandAction.NO_OP,
                                new CredentialsFactory(hostingProviders, messageBundle, this, new ApiClient(httpClientFactory, context), context));
   }

   @Override
   public void apply(@Nullable Object owner, @NotNull String text) {
      // Puts the text on the clipboard through ThreadChecker.
      ThreadChecker.setClipboardText(text);
   }

   @NotNull
   @Override
   public RepositoryStorage getStorage() {
      return this;
   }

   @NotNull
   @Override
   public GraphSettings getGraphSettings() {
      return graphSettings;
   }

   @NotNull
   @Override
   public RefCache getRefCache() {
      return this;
   }

   @NotNull
   @Override
   public GraphFilters getFilters() {
      return this;
   }

   @NotNull
   @Override
   public ContentCache getFileCache() {
      return contentCache;
   }

   @NotNull
   @Override
   public RowInspector getLabelProvider() {
      return this;
   }

   @NotNull
   @Override
   public String getLabel(@NotNull Ref2 ref) {
      // A ref is labelled by its display name.
      return ref.getDisplayName();
   }

   @NotNull
   @Override
   public RepositorySupport getRepositorySupport() {
      return this;
   }

   @NotNull
   @Override
   public HttpClientFactory getClient() {
      return httpClientFactory;
   }

   @NotNull
   @Override
   public TreeSettings getTreeSettings() {
      return this;
   }

   @NotNull
   @Override
   public PlatformSupport getPlatformSupport() {
      return this;
   }

   @NotNull
   @Override
   public Platform getPlatform() {
      // Built on each call from the visible providers and the configured hosting providers.
      return new Platform(HostingProviderStore.getVisibleProviders(), hostingProviders.getProviders());
   }

   @NotNull
   @Override
   public IssueSupport getIssueSupport() {
      return this;
   }

   @NotNull
   @Override
   public CommitFormatter getCommitFormatter() {
      return this;
   }

   @NotNull
   @Override
   public SettingsStore.Avatars getAvatars() {
      return settings.getAvatars();
   }

   @NotNull
   @Override
   public DateFormat getDateFormat() {
      // A new instance on each call, so no SimpleDateFormat, which isn't thread-safe, is shared
      // between callers. It gives minute precision in the English locale.
      return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
   }
}
