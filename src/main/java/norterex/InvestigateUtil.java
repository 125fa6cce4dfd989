/*
 * A presentation action that opens an investigation window for the file named in the presentation
 * context's repository status. The action is visible when the status carries open-state info with
 * no error, and enabled when, in addition, the status holds one of SUPPORTED_TYPES. performFor
 * calls openPage, which takes a revision from the page provider and passes it through
 * openInvestigate to createInvestigateWindow. When InvestigateWindow.create yields null, a license
 * dialog is shown in place of the window.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InvestigateUtil extends PresentationAction {

  /**
   * Statuses that make a file investigable; a status outside this set leaves the action visible
   * but disabled.
   */
  private static final Set SUPPORTED_TYPES =
      FileStatus.setOf(FileStatus.CONFLICTED, FileStatus.MODIFIED, FileStatus.REMOVED, FileStatus.UNCHANGED);

  private final PageProvider pageProvider;
  private final InvestigateEnvironment environment;

  public static void openInvestigate(@NotNull WorkspaceFile workspace, @Nullable Integer revision,
      @Nullable ObjectKey commit, @NotNull InvestigateEnvironment environment, ProcessContext processContext) {
    // A null result means no window could be created, and the license dialog below is opened
    // instead.
    BaseWindow window = createInvestigateWindow(workspace, revision, commit, environment);

    if (window == null) {
      // no license available: show the license dialog instead
      LicenseDialog.create(InvestigateWindow.createLicenseSource(environment), environment.getErrorReporter(),
          environment.getHttpClientFactory(), environment.getConnectionSettings(), environment.getExecutor(),
          environment.getWindowHost(), processContext).show(DialogMode.DEFAULT);
    } else {
      window.open();
    }
  }

  @Nullable
  public static BaseWindow createInvestigateWindow(@NotNull WorkspaceFile workspace, @Nullable Integer revision,
      @Nullable ObjectKey commit, @NotNull InvestigateEnvironment environment) {
    InvestigateWindow window = InvestigateWindow.create(environment);

    if (window == null) {
      return null;
    }

    // Loads the file at the workspace root path; openPage always passes a null commit and the
    // provider's page as revision.
    window.loadFile(workspace.getRoot().getPath(), workspace.getFile(), commit, revision);

    return window;
  }

  public static boolean isInvestigable(RepositoryStatus status) {
    RepositoryOpenState error = status.getInfo();
    // Missing open-state info counts as not investigable, just as a recorded error does.
    return error != null && error.getError() == null && status.hasStatusIn(SUPPORTED_TYPES);
  }

  public static boolean hasNoError(RepositoryStatus status) {
    RepositoryOpenState error = status.getInfo();
    // Same test as isInvestigable without the status-type check, so visibility is the looser of
    // the two conditions.
    return error != null && error.getError() == null;
  }

  public InvestigateUtil(@NotNull PresentationContext presentationContext, @NotNull ThemeManager themeManager,
      @NotNull LocaleManager localeManager, PageProvider pageProvider, @NotNull InvestigateEnvironment environment) {
    super(presentationContext, themeManager, localeManager);
    this.pageProvider = pageProvider;
    this.environment = environment;

    updateState();
  }

  protected boolean isEnabled(@NotNull PresentationContext context) {
    return isInvestigable(context.getStatus());
  }

  protected boolean isVisible(@NotNull PresentationContext context) {
    return hasNoError(context.getStatus());
  }

  protected void openPage(@NotNull PresentationContext context) {
    // Fails if the status has no file; isEnabled does not check for this.
    WorkspaceFile workspace = Preconditions.checkNotNull(context.getStatus().getFile());
    openInvestigate(workspace, pageProvider.getPage(workspace), null, environment, window.getProcessContext());
  }

  @Override
  protected boolean isEnabledFor(@NotNull ActionContext context) {
    // The context must be a PresentationContext, or the cast throws ClassCastException.
    return isEnabled((PresentationContext) context);
  }

  @Override
  protected boolean isVisibleFor(@NotNull Object context) {
    return isVisible((PresentationContext) context);
  }

  @Override
  protected void performFor(@NotNull Object context) {
    openPage((PresentationContext) context);
  }
}
