/*
 * A setup wizard page that lists the importable settings found in the wizard's pages collection as
 * "key = value" lines. A checkbox passes the user's choice on to the wizard. Every access to that
 * collection here is synchronized on the collection itself. The import source is always
 * SettingsMigration.SOURCE. onApply has nothing to store and reports completion at once.
 */
package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Offers the settings of the default data directory for import.
 */
final class ImportSettingsPage extends SetupWizardPage {

    private final SetupWizard setup;

    ImportSettingsPage(@NotNull SetupWizard setup, @NotNull ApplicationSettings settings, @NotNull SetupStore store) {
        super("Import Settings", setup);
        this.setup = setup;
    }

    @Override
    public String getDescription() {
        return "Settings of " + PathUtil.toDisplayString(getImportSource()) + " that can be imported.";
    }

    @NotNull
    Path getImportSource() {
        return SettingsMigration.SOURCE;
    }

    void setOptionSelected(boolean selected) {
        synchronized (setup.pages) {
            // Casts each entry to ImportedSetting, so pages may hold nothing else, and sets the
            // same selected flag on every entry.
            for (Object setting : setup.pages) {
                ((ImportedSetting) setting).selected = selected;
            }
        }
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        panel.setLayout(new GridLayout(1, false));
        final Button option = new Button(panel, SWT.CHECK);
        option.setText("Import these settings");
        option.setSelection(true);
        // Each toggle passes the new checked state to the wizard's applyOption.
        option.addListener(SWT.Selection, event -> getWizard().applyOption(option.getSelection()));
        final StringBuilder text = new StringBuilder();
        synchronized (setup.pages) {
            for (Object setting : setup.pages) {
                text.append(((ImportedSetting) setting).key).append(" = ").append(((ImportedSetting) setting).value).append('\n');
            }
        }
        // With no settings the checkbox stays checked but is disabled, and the label says that
        // there is nothing to import.
        option.setEnabled(text.length() > 0);
        new Label(panel, SWT.WRAP).setText(text.length() > 0 ? text.toString() : "There are no settings to import.");
        return panel;
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {
        // Runs the callback at once on the calling thread, with no work before it.
        onFinished.run();
    }
}
