/*
 * Wizard page that lists Git executables as radio buttons plus one to choose another. The search
 * task delivers the list through setExecutables, which may come before or after the controls
 * exist; createControl and setExecutables both rebuild the buttons with fill. On apply, the
 * selected path, or null for the extra button, goes to the wizard's apply action.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers the Git executables found by the search, or to choose another one.
 */
final class GitSelectionPage extends SetupWizardPage implements VerificationHost {

    private final Image image;
    private final SetupWizard setup;
    private final List<Button> choices = new ArrayList<>();
    /**
     * Empty until the search reports; choices holds one button per entry in the same order.
     */
    private List<Path> executables = List.of();
    /**
     * Null until createControl runs; setExecutables checks it before rebuilding.
     */
    private Composite list;

    GitSelectionPage(@NotNull Image image, @NotNull SetupStore store, @NotNull SetupWizard setup, @NotNull GitSelectionMode mode) {
        super("Git Executable", setup);
        this.image = image;
        this.setup = setup;
    }

    @Override
    public String getDescription() {
        return "Choose the Git executable " + Product.getName() + " runs.";
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        panel.setLayout(new GridLayout(2, false));
        final Label icon = new Label(panel, SWT.NONE);
        icon.setImage(image);
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        list = CompositeUtils.createComposite(panel);
        list.setLayout(new GridLayout(1, false));
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fill();
        return panel;
    }

    void setExecutables(@NotNull List<Path> executables) {
        this.executables = executables;
        if (list != null && !list.isDisposed()) {
            fill();
            if (list.isVisible()) {
                // Shows the page again so a visible page reflects the new list.
                setup.showPage(this);
            }
        }
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {
        // When the extra button is selected the selection is null and the last argument is true.
        setup.createApplyAction(getSelection(), false, getSelection() == null).perform(getDialogContext());
    }

    @Nullable
    private Path getSelection() {
        // Index i of choices matches index i of executables; the extra button is not in choices,
        // so picking it ends the loop with null.
        for (int i = 0; i < executables.size(); i++) {
            if (choices.get(i).getSelection()) {
                return executables.get(i);
            }
        }
        return null;
    }

    private void fill() {
        // Disposes the old buttons first so repeated calls do not stack them.
        for (Control child : list.getChildren()) {
            child.dispose();
        }
        choices.clear();
        if (executables.isEmpty()) {
            new Label(list, SWT.WRAP).setText("No Git executable of version " + GitExecutableVerifier.minimumVersion + " or newer was found.");
        }
        for (Path executable : executables) {
            final Button choice = new Button(list, SWT.RADIO);
            choice.setText("Use " + PathUtil.toDisplayString(executable));
            choices.add(choice);
        }
        // The first found executable starts selected, or this extra button when none was found.
        final Button other = new Button(list, SWT.RADIO);
        other.setText("Choose another Git executable");
        (choices.isEmpty() ? other : choices.get(0)).setSelection(true);
        // Lays out the list and its descendants again, as the children changed.
        list.layout(true, true);
    }
}
