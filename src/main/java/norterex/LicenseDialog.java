/*
 * Shows a licence summary built from a LicenseSource. When a monitor is present, the dialog offers
 * a button that asks the server again. The button shows a progress message, runs the monitor's
 * refresh and puts the resulting text back into the dialog.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Investigate window's licence view (LicenseSummaryUi). Request Evaluation asks the licence server through the
 * monitor; what the server answers is stored only if its signature verifies.
 */
public final class LicenseDialog extends BaseDialog {

  private final LicenseSource source;
  @Nullable
  private final LicenseMonitor monitor;

  LicenseDialog(@NotNull LicenseSource source, @Nullable LicenseMonitor monitor, @NotNull String message, @NotNull ProcessContext context) {
    super(SWT.DIALOG_TRIM | SWT.RESIZE, "investigateLicense", "Investigate License", message, context);
    this.source = source;
    this.monitor = monitor;
    setTitle("Investigate License");
  }

  /**
   * The dialog shown instead of an Investigate window that has no licence.
   */
  @NotNull
  public static LicenseDialog create(@NotNull StoredLicenseSource source, @NotNull ErrorReporter errorReporter, @NotNull HttpClientFactory httpClientFactory,
                                     @NotNull SslSettings connectionSettings, @NotNull Executor executor, @NotNull WindowHost host,
                                     @NotNull ProcessContext context) {
    // The monitor shares the same stored source, so whatever it stores is what the view reads
    // afterwards.
    return new LicenseDialog(source, new LicenseMonitor(source, errorReporter, httpClientFactory, connectionSettings, executor, host),
                             "Investigate needs a license or an evaluation.", context);
  }

  @NotNull
  @Override
  protected Control createControl(@NotNull Composite parent) {
    // Copied into a local so the lambda uses the same reference that was null-checked.
    final LicenseMonitor monitor = this.monitor;
    // Without a monitor no action is passed, so the panel has no request button.
    return LicenseSummaryUi.createSummaryPanel(source.getSummary(), monitor == null ? null : AbstractAction.create("Request Evaluation", () -> {
      setError("Asking the license server...", false);
      monitor.refresh(result -> {
        // The answer arrives later on the UI thread; if the dialog was closed meanwhile, the
        // result is dropped.
        if (!isDisposed()) {
          // The message is marked as an error only when, after the refresh, the source still has
          // neither a licence nor an evaluation.
          setError(result, source.getLicense() == null && source.getEvaluation() == null);
        }
      });
    }), parent);
  }
}
