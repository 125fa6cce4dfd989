/*
 * Boots the program on the SWT display. It prepares the data directory, translations, Git and a
 * daemon worker pool, then builds the activation manager and the app context. It then either shows
 * the licence, runs the single-user conversion, or opens a main window for a repository. Each main
 * window is a shell tagged under MAIN_WINDOW with its normalized work tree; findMainWindow uses
 * the tag to route log requests and waitUntilClosed uses it to keep the event loop running. Menu
 * actions reopen windows through openOrReport, so further repositories get their own main windows.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the program: {@code norterex.Main [<repository dir>]}, or {@code norterex.Main --convertRepositoryToSingleUser ...}. Nothing opens behind the licence check unless the
 * program is licensed.
 */
public final class Main {

  /**
   * The data directory when the norterex.dataDir property is unset: .norterex under the user's
   * home.
   */
  static final Path DEFAULT_DATA_DIRECTORY = Path.of(Config.USER_HOME, ".norterex");
  /**
   * Resolved in the data directory; openPreferences puts the images cache beside it through
   * resolveSibling.
   */
  static final String SETTINGS_FILE = "settings.properties";
  /**
   * Shell data key whose value is a main window's absolute, normalized work tree; findMainWindow
   * and waitUntilClosed match on it.
   */
  private static final String MAIN_WINDOW = "norterex.mainWindow";

  private static final Logger LOG = LoggerFactory.getLogger("norterex.main");
  /**
   * An anonymous context that overrides nothing, shared by the dialogs and operations this class
   * opens.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  private Main() {
  }

  public static void main(String[] args) throws IOException, RepoException {
    final Display display = Display.getDefault();
    try {
      final Path dataDirectory = Path.of(Config.getString("norterex.dataDir", DEFAULT_DATA_DIRECTORY.toString()));
      // Does nothing if the directory already exists.
      Files.createDirectories(dataDirectory);
      I18n.init(Main.class, "java", ProductVersion.getInstance().getBuild(), LOG);
      Repository3.configureGit();

      // Workers are daemon threads, so an idle pool does not keep the JVM alive; the pool's
      // execute method is the executor handed to the rest of the program.
      final BackgroundExecutor executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "norterex-worker");
        thread.setDaemon(true);
        return thread;
      })::execute;
      final ActivationManager activationManager = createActivationManager(dataDirectory, executor);
      final AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dataDirectory.resolve(SETTINGS_FILE)), activationManager, executor);
      Telemetry.setBundle(app.getMessageBundle());
      final LicenseStatus status = activationManager.getStatus();
      // When unlicensed, only the licence shell shows and the event loop runs until it closes; no
      // argument is looked at, not even the conversion flag.
      if (!activationManager.isLicensed()) {
        LOG.info("Not licensed: " + status);
        waitUntilClosed(showLicense(status));
        return;
      }
      // Checked before any window or wizard, so a licensed run with this flag converts and exits
      // without the setup wizard.
      if (args.length > 0 && args[0].equals("--convertRepositoryToSingleUser")) {
        convertRepositoryToSingleUser(args, app.getSettings().getGitSettings(), executor);
        return;
      }
      // The initial licence check is scheduled and the providers registered only on a licensed run
      // that is not a conversion.
      activationManager.scheduleInitialCheck(executor);
      registerHostingProviders(app, activationManager.createViewModel());

      final SetupStore setup = app.getSettings().getStartupSettings();
      // The setup wizard shows only while no startup mode is stored; closing it with anything but
      // OK ends the program.
      if (setup.getMode() == null && new SetupWizard(status, activationManager, setup, app, executor, CONTEXT).show(DialogMode.MODAL) != SWT.OK) {
        return;
      }
      // A first argument is taken as the repository directory; without one the Add or Create
      // dialog asks, and a cancel there yields null, so no window opens.
      final Path repository = args.length > 0 ? Path.of(args[0]) : addRepository(app);
      if (repository != null) {
        try {
          // Blocks in the event loop until this window, the windows the app lifecycle counts and
          // every other main window are closed.
          waitUntilClosed(openMainWindow(app, activationManager, executor, repository), app.getAppLifecycle());
        }
        catch (RepoException e) {
          // Only a failure to open the first window lands here, and the event loop then does not
          // run.
          Dialogs.showError("sgOpenRepositoryFailed", Product.getName(), e.getMessage(), e.getDetails(), false, CONTEXT);
        }
      }
    }
    finally {
      // Runs on every exit path, the early returns and exceptions included.
      display.dispose();
    }
  }

  /**
   * {@code --convertRepositoryToSingleUser <source> <target> [<name> <email>]}, run with the configured Git executable.
   */
  static void convertRepositoryToSingleUser(@NotNull String[] args, @NotNull GitSettings gitSettings, @NotNull Executor executor) throws RepoException {
    // The flag itself is args[0]: length 3 is flag, source and target; length 5 adds name and
    // email. For example, the flag followed by a and b gives a null name and email.
    if (args.length != 3 && args.length != 5) {
      throw new RepoException("Usage: --convertRepositoryToSingleUser <source> <target> [<name> <email>]");
    }
    // With no configured executable the bare name git is used.
    final Path git = gitSettings.getPath();
    SingleUserConverter.convertRepository(Path.of(args[1]), Path.of(args[2]), args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null,
                                          new ProcessCommand(git != null ? git : Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP));
  }

  @NotNull
  static ActivationManager createActivationManager(@NotNull Path dataDirectory, @NotNull Executor executor) {
    // The licence and its text copy are kept in the data directory.
    final LicenseStore licenseStore = new LicenseStore(dataDirectory.resolve("license"), dataDirectory.resolve("license.txt"), dataDirectory);
    final ProductVersion version = ProductVersion.getInstance();
    // The build number goes in both as text and as a number.
    final ActivationManager activationManager = new ActivationManager(Product.getName(), licenseStore,
      new ServerSettings(version.getVersion(), String.valueOf(version.getBuild()), version.getBuild()), Map.of());
    // The reporter and listener are anonymous and override nothing; the second supplier always
    // gives null.
    activationManager.configure(Product::getGitEmail, () -> null, new ErrorReporter() {
    }, new EventListener() {
    });
    // The client is initialized before the manager is returned; main asks it for the status right
    // after.
    activationManager.initClient(executor);
    return activationManager;
  }

  /**
   * The hosting providers whose accounts Edit > Preferences configures.
   */
  static void registerHostingProviders(@NotNull AppContext app, @NotNull AccountStore license) {
    final HostingProviderStore store = app.getHostingProviders();
    final ErrorReporter reporter = new ErrorReporter() {
    };
    // One client factory and one reporter serve all three providers; Bitbucket is the only one
    // created without the licence's account store.
    final HttpClientFactory httpClientFactory = new HttpClientFactory();
    HostingProviderStore.register(List.of(GitLabProvider.create(reporter, httpClientFactory, license, store),
                                          BitbucketService.create(reporter, httpClientFactory, store),
                                          GitHubProvider2.create(reporter, httpClientFactory, license, store, app.getMessageBundle())));
  }

  @NotNull
  static Shell showLicense(@NotNull LicenseStatus status) {
    // The shell is returned already open, so the caller can run the event loop until the user
    // closes it.
    final Shell shell = new Shell(ThreadChecker.getDisplay(), SWT.DIALOG_TRIM);
    shell.setText(Product.getName() + " License");
    shell.setLayout(new FillLayout());
    LicenseSummaryUi.createSummaryPanel(createUnlicensedSummary(status), null, shell);
    shell.pack();
    shell.open();
    return shell;
  }

  /**
   * The main window for the repository at {@code directory}: the menus and the repository view (RepositoryWindow), which
   * the log opener of the app context finds by the work tree the shell holds.
   */
  @NotNull
  static Shell openMainWindow(@NotNull AppContext app, @NotNull ActivationManager activationManager, @NotNull Executor executor, @NotNull Path directory) throws RepoException {
    // A RepoException here is thrown before any shell is created.
    final Repository3 repository = Repository3.open2(directory, null, ConfigScope2.DEFAULT);
    final Path workTree = repository.getWorkTreeDir();
    // String.valueOf keeps a work tree without a file name, such as a file-system root, from
    // failing; the title then reads null.
    final String name = String.valueOf(workTree.getFileName());

    final Shell shell = new Shell(ThreadChecker.getDisplay(), SWT.SHELL_TRIM);
    // Normalized the same way openLog normalizes a location's root, so the two compare equal.
    shell.setData(MAIN_WINDOW, workTree.toAbsolutePath().normalize());
    shell.setText(name + " - " + Product.getName());
    // The repository stays open for the shell's lifetime and is closed when the shell is disposed.
    shell.addListener(SWT.Dispose, event -> repository.close());
    shell.setLayout(new GridLayout(1, false));

    final OutputModel output = new OutputModel();
    // The callback passes an executable, possibly null, and a context on to openPreferences.
    final AbstractAction preferences = GitExecutableTask.create((executable, context) -> openPreferences(app, executor, executable, context), CONTEXT);
    final Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    // Each repository opened from Clone or Add gets its own main window; a failure shows an error
    // dialog instead of escaping the menu listener.
    final Consumer<Path> open = opened -> openOrReport(app, activationManager, executor, opened);
    final Menu repositoryMenu = createMenu("&Repository", bar);
    addItem(repositoryMenu, "&Clone", () -> cloneRepository(app, executor, open));
    addItem(repositoryMenu, "&Add or Create", () -> {
      final Path added = addRepository(app);
      if (added != null) {
        open.accept(added);
      }
    });
    addItem(createMenu("&Window", bar), "&Output", () -> RepositoryWindow.showOutput(output, app, CONTEXT));
    addItem(createMenu("&Edit", bar), preferences.getText(), preferences::run);
    addItem(createMenu("&Help", bar), "&About", () -> openAbout(activationManager));

    // The repository view is built into this shell, and the Repository menu is handed to it as
    // well.
    RepositoryWindow.open(app, shell, workTree, new GitHubProviders(app, new PullRequestStore(), CONTEXT), OperationsFactory.create(app, CONTEXT), CONTEXT,
                          output, repositoryMenu);
    // Every new main window installs this opener again; it captures only app, activationManager
    // and executor, so whichever one is installed routes to the right window.
    app.setLogWindowOpener((location, filter, context, sink) -> openLog(app, activationManager, executor, location, filter, context, sink));
    shell.setSize(1000, 700);
    shell.open();
    return shell;
  }

  /**
   * Opens the log in the main window of the location's repository, opening one if none shows it.
   */
  private static void openLog(@NotNull AppContext app, @NotNull ActivationManager activationManager, @NotNull Executor executor, @NotNull FileLocation location,
                              @NotNull CommitFilter filter, @NotNull UiTaskContext context, @NotNull OutputSink sink) {
    // Normalized like the MAIN_WINDOW value, so the lookup matches a window that shows this
    // repository.
    final Path root = location.root().getPath().toAbsolutePath().normalize();
    // If no window shows it, one is opened; on failure the error dialog shows, the second lookup
    // finds nothing and no log opens.
    if (findMainWindow(root) == null) {
      openOrReport(app, activationManager, executor, root);
    }
    final Shell window = findMainWindow(root);
    // The shell's data under RepositoryWindow.LOG_OPENER is cast to a LogWindowOpener, which opens
    // the log in that window.
    if (window != null) {
      ((LogWindowOpener)window.getData(RepositoryWindow.LOG_OPENER)).openLog(location, filter, context, sink);
    }
  }

  @Nullable
  private static Shell findMainWindow(@NotNull Path workTree) {
    // The first shell whose key equals the path wins; shells without the key never match.
    return Arrays.stream(ThreadChecker.getDisplay().getShells()).filter(shell -> workTree.equals(shell.getData(MAIN_WINDOW))).findFirst().orElse(null);
  }

  private static void openOrReport(@NotNull AppContext app, @NotNull ActivationManager activationManager, @NotNull Executor executor, @NotNull Path directory) {
    try {
      openMainWindow(app, activationManager, executor, directory);
    }
    catch (RepoException e) {
      Dialogs.showError("sgOpenRepositoryFailed", Product.getName(), e.getMessage(), e.getDetails(), false, CONTEXT);
    }
  }

  /**
   * The clone wizard (Repository > Clone); {@code opener} gets the clone's directory.
   */
  static void cloneRepository(@NotNull AppContext app, @NotNull Executor executor, @NotNull Consumer<Path> opener) {
    final SettingsStore settings = app.getSettings();
    final GitSettings gitSettings = settings.getGitSettings();
    final Preferences preferences = new Preferences(settings, "clone");
    // Recent URLs live under the clone preferences node, and the clone location starts at the
    // user's home.
    final RecentList recentUrls = new RecentList(preferences, "recentUrls");
    final CloneSettings cloneSettings = new CloneSettings(preferences, recentUrls);
    final CloneLocation location = new CloneLocation(Path.of(Config.USER_HOME));
    final CredentialsFactory credentials = new CredentialsFactory(app.getHostingProviders(), app.getMessageBundle(), new ErrorReporter() {
    }, new ApiClient(new HttpClientFactory(), CONTEXT), CONTEXT);
    final CloneWizardModel model = new CloneWizardModel(location, cloneSettings, gitSettings, credentials, executor, opener, CONTEXT);
    // Shown in DEFAULT mode; the model holds opener, which is given the clone's directory.
    new CloneRepositoryPage("Specify the repository to clone: its URL, or a local repository.", location, null, null, model, cloneSettings,
                            app.getHostingProviders(), new CloneContext(settings), gitSettings, recentUrls, FileChooserFactory.DIRECTORY,
                            credentials, executor, CONTEXT).show(DialogMode.DEFAULT);
  }

  /**
   * Add or Create Repository: the repository picked, or the new one that {@code git init} made; null if cancelled.
   */
  @Nullable
  static Path addRepository(@NotNull AppContext app) {
    final SettingsStore settings = app.getSettings();
    final ProcessCommand git = settings.getGitSettings().getGitExecutable();
    // One recent list, under the repositories node, fills both of the dialog's recent-list
    // parameters.
    final RecentList recent = new RecentList(new Preferences(settings, "repositories"), "recent");
    final AddRepositoryOperation dialog = new AddRepositoryOperation(git, recent, recent, new MenuItems(),
                                                                     new RepositoryFactory(ProcessCommand.configFor(git.getExecutablePath())), CONTEXT);
    // The dialog is modal, and any result but OK returns null.
    if (dialog.show(DialogMode.MODAL) != SWT.OK) {
      return null;
    }
    final Path path = dialog.getOpenedPath();
    // For a new repository the directory is created and git init runs in it with the configured
    // executable.
    if (dialog.isOpenedNew()) {
      try {
        Files.createDirectories(path);
        new PathGitCommand(path, new ForwardingCommandRunner(git)).execute(ProcessContext2.of("init"), ProgressListener.NONE);
      }
      catch (IOException | RepoException e) {
        // Either failure shows an error and returns null, so the caller opens no window.
        Dialogs.showError("sgCreateRepositoryFailed", RepositoryDialogs.getDialogId(), "Can't create a repository at '" + path + "'.", e.getMessage(), false, CONTEXT);
        return null;
      }
    }
    return path;
  }

  static void openPreferences(@NotNull AppContext app, @NotNull Executor executor, @Nullable Path executable, @NotNull ProcessContext context) {
    final SettingsStore settings = app.getSettings();
    final GitSettings gitSettings = settings.getGitSettings();
    // The executable passed in wins over the configured one; with neither, the selector starts
    // with an empty path.
    final Path preselected = executable != null ? executable : gitSettings.getPath();
    final GitExecutableSelector selector = new GitExecutableSelector(false, executor);
    // The statistics cache lives in images, beside the absolute settings file.
    final StatisticsSettingsPage statistics = new StatisticsSettingsPage(new RepositoryCache(settings.getFile().toAbsolutePath().resolveSibling("images")), false, settings);
    final HostingProvidersPanel hosting = new HostingProvidersPanel(0, executor, context);
    new BaseDialog(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, "sgPreferences", PreferenceStrings.getTitle(), PreferenceStrings.getDescription(), context) {
      {
        setTitle(PreferenceStrings.getTitle());
      }

      @NotNull
      @Override
      protected Control createControl(@NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        panel.setLayout(new GridLayout(1, false));
        selector.createPanel(preselected != null ? preselected.toString() : "", context, null, CompositeUtils.createComposite(panel));
        statistics.createControl(panel);
        hosting.createControl(panel).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return panel;
      }

      @Override
      protected void populateFields() {
        // Fields are loaded from the stored settings and the registered hosting providers.
        statistics.loadSettings(settings);
        hosting.setModel(app.getHostingProviders());
        hosting.init(page);
      }

      @Override
      protected void onOk() {
        // The executable is applied first: if it is refused, the error shows, the dialog stays
        // open and neither statistics nor accounts are saved.
        try {
          gitSettings.setExecutable(selector.getGitPath());
        }
        catch (ExecutableException e) {
          setError(e.getMessage() + " " + e.getDetails(), true);
          return;
        }
        statistics.saveSettings(settings);
        hosting.saveAccounts(app.getHostingProviders());
        // The base OK runs only after all three settings have been saved.
        super.onOk();
      }
    }.show(DialogMode.DEFAULT);
  }

  static void openAbout(@NotNull ActivationManager activationManager) {
    final Shell shell = new Shell(ThreadChecker.getDisplay(), SWT.DIALOG_TRIM);
    shell.setText("About " + Product.getName());
    shell.setLayout(new GridLayout(1, false));
    new Label(shell, SWT.NONE).setText(Product.getName() + " " + ProductVersion.getInstance().getDisplayString());
    // A licensed run shows the view model's label; otherwise the licence file is checked again and
    // its status is shown.
    final LicenseSummary summary = activationManager.isLicensed()
                                   ? activationManager.createViewModel().getLabel()
                                   : createUnlicensedSummary(activationManager.checkLicenseFile());
    LicenseSummaryUi.createSummaryPanel(summary, null, shell);
    shell.pack();
    shell.open();
  }

  @NotNull
  private static LicenseSummary createUnlicensedSummary(@NotNull LicenseStatus status) {
    final LicenseSummary summary = LicenseSummary.createEmpty();
    // The status's text goes in parentheses after Unlicensed.
    summary.addField("Status", "Unlicensed (" + status + ")");
    return summary;
  }

  @NotNull
  private static Menu createMenu(@NotNull String text, @NotNull Menu bar) {
    // A cascade item on the bar owns the drop-down menu that is returned.
    final MenuItem item = new MenuItem(bar, SWT.CASCADE);
    item.setText(text);
    final Menu menu = new Menu(item);
    item.setMenu(menu);
    return menu;
  }

  private static void addItem(@NotNull Menu menu, @Nullable String text, @NotNull Runnable action) {
    final MenuItem item = new MenuItem(menu, SWT.PUSH);
    // Every label gets an ellipsis: &Clone becomes &Clone..., and a null text gives just the
    // ellipsis.
    item.setText(Strings.nullToEmpty(text) + "...");
    item.addListener(SWT.Selection, event -> action.run());
  }

  /**
   * Until the shell and every main window are closed.
   */
  private static void waitUntilClosed(@NotNull Shell shell) {
    // Passes a new AppLifecycle, not the app context's.
    waitUntilClosed(shell, new AppLifecycle());
  }

  /**
   * Runs until the window and the other windows the program counts are closed.
   */
  private static void waitUntilClosed(@NotNull Shell shell, @NotNull AppLifecycle lifecycle) {
    final Display display = ThreadChecker.getDisplay();
    // The loop continues while any of the three conditions holds, so a main window opened from a
    // menu keeps it running after the first shell closes.
    while (!shell.isDisposed() || lifecycle.hasOpenWindows() || Arrays.stream(display.getShells()).anyMatch(open -> open.getData(MAIN_WINDOW) != null)) {
      // readAndDispatch returns false when no event is pending; sleep then waits for the next
      // event instead of spinning.
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }
}
