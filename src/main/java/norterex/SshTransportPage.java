/*
 * Wizard page that shows an SSH settings panel. On apply it passes the panel's enabled state to
 * the wizard, which writes it into the application's SSH settings.
 */
package norterex;

import com.syntevo.norterex.transport.ssh.SshSettingsPanel;
import com.syntevo.norterex.transport.ssh.SshTexts;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class SshTransportPage extends SetupWizardPage {

    private final SshSettingsPanel sshConfig = new SshSettingsPanel();

    public SshTransportPage(@NotNull SetupWizard setup) {
        super(SshTexts.getTitle(), setup);
    }

    @Override
    public String getDescription() {
        return SshTexts.getDescription();
    }

    @NotNull
    @Override
    public Control createControl(@NotNull Composite parent) {
        Composite panel = CompositeUtils.createComposite(parent);

        sshConfig.createControls(panel).apply();

        // The binder registers the panel's controls, and update sets their initial state.
        final ControlBinder manager = ControlBinder.create();
        sshConfig.register(manager);
        manager.update();
        return panel;
    }

    @Override
    protected void onApply(@NotNull Runnable onFinished) {
        SetupWizard setup = (SetupWizard) getWizard();
        // onFinished runs only after the flag is stored, so the wizard goes on with the SSH
        // settings already updated.
        setup.setSshEnabled(sshConfig.isEnabled());

        onFinished.run();
    }

    @Override
    public Control getPanel() {
        return sshConfig.getControl();
    }
}
