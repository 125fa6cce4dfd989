/*
 * Runs a wizard whose pages sit in a stack layout, one visible at a time, with the OK button
 * labelled Next or Finish. createControl lets the subclass create its pages, then shows the first.
 * Each OK asks the current page to apply; its callback moves to the next enabled page in list
 * order or, after the last, calls applyAndRun and closes with SWT.OK.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWizardDialog extends BaseDialog {

  private final List<WizardStep> pages = new ArrayList<>();
  private final Set<WizardStep> disabledPages = new HashSet<>();
  private final StackLayout stack = new StackLayout();
  private Composite stackArea;
  private final ActivationManager activationManager;
  private WizardStep current;
  private LicenseInfo2 licenseInfo;

  protected AbstractWizardDialog(@NotNull String key, @NotNull LicenseStatus licenseStatus, @NotNull ActivationManager activationManager, @NotNull Executor executor, @NotNull ProcessContext processContext) {
    super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, key, processContext);
    this.activationManager = activationManager;
    getOkButton().setText("Next");
    getShell().setMinimumSize(560, 420);
  }

  protected abstract void createPages();

  @NotNull
  protected abstract WizardStep getFirstPage();

  protected abstract void applyAndRun();

  protected void onOpen(@NotNull Shell shell) {
  }

  protected void onFinish() {
  }

  protected void applyOption(boolean selected) {
  }

  protected void handleEvent(@NotNull LicenseInfo2 status) {
    licenseInfo = status;
  }

  @Nullable
  protected LicenseInfo2 getStartupInfo() {
    return licenseInfo;
  }

  @Override
  protected final void onOpen() {
    // Order on opening: the subclass hook with the shell, then the activation manager's view model
    // when licensed, then onFinish.
    onOpen(getShell());
    if (activationManager.isLicensed()) {
      handleEvent(activationManager.createViewModel());
    }
    onFinish();
  }

  @NotNull
  @Override
  protected final Control createControl(@NotNull Composite parent) {
    stackArea = new Composite(parent, SWT.NONE);
    stackArea.setLayout(stack);
    createPages();
    showPage(getFirstPage());
    return stackArea;
  }

  @Override
  protected final void onOk() {
    // Captured so the callback still refers to the page that was applied, even if current changes
    // before it runs.
    final WizardStep page = current;
    page.onApply(() -> {
      final WizardStep next = getNextPage(page);
      if (next != null) {
        showPage(next);
      }
      else {
        applyAndRun();
        close(SWT.OK);
      }
    });
  }

  public void showPage(@NotNull WizardStep page) {
    // A page shown for the first time is appended to the order, so it comes after all known pages.
    if (!pages.contains(page)) {
      pages.add(page);
    }
    current = page;
    stack.topControl = page.getControl(stackArea);
    getHeader().setMessage(page.getDescription());
    // Relabelled on every page change; enabling or disabling pages later does not update it until
    // the next showPage.
    getOkButton().setText(getNextPage(page) != null ? "Next" : "Finish");
    getShell().layout(true, true);
    final Control panel = page.getPanel();
    if (panel != null) {
      panel.setFocus();
    }
  }

  public boolean isPageEnabled(@NotNull WizardStep page) {
    return !disabledPages.contains(page);
  }

  public void setPageEnabled(@NotNull WizardStep page, boolean enabled) {
    if (enabled) {
      disabledPages.remove(page);
    }
    else {
      disabledPages.add(page);
    }
  }

  final void addPage(@NotNull WizardStep page) {
    pages.add(page);
  }

  @Nullable
  private WizardStep getNextPage(@NotNull WizardStep page) {
    // E.g. pages A, B, C with B disabled: after A comes C, after C nothing, so C shows Finish.
    for (int i = pages.indexOf(page) + 1; i < pages.size(); i++) {
      if (isPageEnabled(pages.get(i))) {
        return pages.get(i);
      }
    }
    return null;
  }
}
