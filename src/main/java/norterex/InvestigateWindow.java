/*
 * Top-level window for investigating a file's blame. create returns null unless the license source
 * has a license or an evaluation; otherwise it builds an InvestigateContext and then the window.
 * configureShell, createStatusControl and onClose use the toolbar made in createContents, so they
 * depend on createContents having run first. The title is recomputed from the controller whenever
 * the blame position changes.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvestigateWindow extends BaseWindow {

  final InvestigateController investigateController;
  private final InvestigateActions menuState;
  final InvestigateEnvironment environment;
  private final InvestigateContext context;
  private InvestigateContent toolbar;

  @Nullable
  public static InvestigateWindow create(@NotNull InvestigateEnvironment environment) {
    LicenseSource source = createFileSource(environment);

    // Null means neither a license nor an evaluation is available, so no window is created.
    if (source.getLicense() == null && source.getEvaluation() == null) {
      return null;
    }

    InvestigateContext context = new InvestigateContext(environment, source);
    return new InvestigateWindow(environment, context);
  }

  @NotNull
  public static LicenseSource createFileSource(@NotNull InvestigateEnvironment environment) {
    LicenseInfo2 license = environment.getLicenseRegistry().createViewModel();

    // A registry license that is valid or active is wrapped as an external source; otherwise the
    // license is read from the account store.
    if (license.getType().isValid() || license.isActive()) {
      ExternalLicenseSource source = ExternalLicenseSource.create(new LicenseDataAdapter(license));
      return source;
    }

    return createLicenseSource(environment);
  }

  @NotNull
  public static StoredLicenseSource createLicenseSource(@NotNull InvestigateEnvironment environment) {
    StoredLicenseSource source = StoredLicenseSource.create(environment.getAccountStore(),
        "deepgit-license", "deepgit-evaluation");

    return source;
  }

  private InvestigateWindow(@NotNull InvestigateEnvironment environment, @NotNull InvestigateContext context) {
    super(environment.getWindowHost(), "deepgit");
    this.environment = environment;
    this.context = context;

    this.investigateController =
        new InvestigateMenuFactory(this, context, null, getProcessContext(), environment);
    this.menuState = new InvestigateActions(context
        .getNotifier());

    initialize();

    // Keeps the title current: each blame-position-changed event recomputes it, and the call below
    // sets it once for the initial state.
    investigateController.getModel()
        .getEvents()
        .addListener(ids -> refreshLog(), new String[]{"blame-position-changed"});

    refreshLog();

    environment.getAppLifecycle().windowCreated();

    environment.getMessageBundle().record("window.investigate");
  }

  @Override
  protected void configureShell(@NotNull Shell shell) {
    toolbar.attach(this);
  }

  @Nullable
  @Override
  protected Control createStatusControl(@NotNull Shell shell) {
    return toolbar.createStatusControl(shell);
  }

  @Override
  protected void onOpen() {
    super.onOpen();

    // License validation and controller activation run together through ThreadChecker on the UI
    // thread, after the base class has opened.
    ThreadChecker.runInUi(() -> {
      LicenseSource.validate(context.getLicenseSource());
      investigateController.activate();
    }, this);

    context.getTaskRunnerInstance()
        .execute(context.getExecutor(),
            new ApiClient(context.getRepositoryManager(), investigateController.getOwner()),
            new HashMap());
  }

  @Override
  protected final void onClose() {
    // Saves toolbar state first, then closes the controller, then disposes the toolbar, which
    // removes its settings listener.
    toolbar.saveState();
    investigateController.close();
    toolbar.dispose();

    super.onClose();
  }

  @NotNull
  @Override
  protected Control createContents(@NotNull Composite composite) {
    UiContext context = environment.getUiContext();

    Composite controllerComposite =
        investigateController.createControl(composite, null, menuState, context);

    toolbar = new InvestigateContent(menuState, context, this,
        investigateController, this.context, environment);
    toolbar.initialize();

    return controllerComposite;
  }

  public void loadFile(@NotNull Path directory, @NotNull FilePathSpec file,
      @Nullable ObjectKey commit, @Nullable Integer revision) {
    // Loading is handed to the environment executor, so this call returns before the file is
    // loaded.
    environment
        .getExecutor()
        .execute(() -> investigateController
            .loadFile(directory, file, commit, revision));
  }

  @Nullable
  public FileLocation getCurrentLocation() {
    BlameSelection selection = investigateController
        .getModel()
        .getSelection();

    // Null when the model has no selection; otherwise the blame's root and file form the location.
    if (selection == null) {
      return null;
    }

    Blame blame = selection.getBlame();

    return new FileLocation(blame.getRoot(), blame.getFile());
  }

  private void refreshLog() {
    setTitle(investigateController.getTitle(true));
  }

  @Nullable
  final MenuAction createLogItem(@NotNull List list, boolean fileLog) {
    // Only a single selected line yields an item. An empty or multi-line selection, a line without
    // a blame or commit model, or a commit model without a log target all return null. The same
    // target serves both file and repository items.
    BlameLine selection = list.size() == 1 ? (BlameLine) list.get(0) : null;

    if (selection == null) {
      return null;
    }

    BlameModel blameModel = selection.getBlameModel();
    CommitModel commitModel = blameModel != null ? blameModel.getCommitModel() : null;
    LogTarget log = commitModel != null ? commitModel.getLogTarget() : null;

    if (log == null) {
      return null;
    }

    return new OpenLogAction(this, fileLog ? "Open File Log" : "Open Repository Log", fileLog, log);
  }
}
