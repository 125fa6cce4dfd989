/*
 * A setup wizard page offering two radio choices of startup view, with Log preselected, and
 * showing a licence summary when one was given. init must run before createControl for the licence
 * panel to appear. onApply reads the Log button, so createControl must have run first; it then
 * stores log or wt on the wizard and calls onFinished.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses how the program starts and shows the licence the setup runs under.
 */
final class SummaryPage extends SetupWizardPage {

    private final SetupWizard setup;
    private LicenseInfo2 license;
    private Button logMode;

    SummaryPage(@NotNull SetupWizard setup) {
        super("Summary", setup);
        this.setup = setup;
    }

    @Override
    public String getDescription() {
        return "Choose what " + Product.getName() + " shows first; the choices are stored when you press Finish.";
    }

    void init(@Nullable LicenseInfo2 license) {
        this.license = license;
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        panel.setLayout(new GridLayout(1, false));
        logMode = new Button(panel, SWT.RADIO);
        logMode.setText("The history of the repository (Log)");
        logMode.setSelection(true);
        // The second button needs no field: both buttons share a parent, so SWT keeps them
        // exclusive, and wt follows whenever Log isn't selected.
        new Button(panel, SWT.RADIO).setText("The changes of the working tree");
        if (license != null) {
            LicenseSummaryUi.createSummaryPanel(license.getLabel(), null, panel);
        }
        return panel;
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {
        setup.setMode(logMode.getSelection() ? StartupMode.log : StartupMode.wt);
        onFinished.run();
    }
}
