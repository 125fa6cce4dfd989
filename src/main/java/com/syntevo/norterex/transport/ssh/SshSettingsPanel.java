/*
 * Builds the SSH client choice: built-in and system radio buttons plus a wrapping hint.
 * createControls must run before the other methods, which use the widgets it stores. apply lays
 * out one column and selects the built-in client, and register keeps the hint text following the
 * choice.
 */
package com.syntevo.norterex.transport.ssh;

import norterex.ControlBinder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

public final class SshSettingsPanel {

    private Composite control;
    private Button builtIn;
    private Label hint;

    @NotNull
    public SshSettingsPanel createControls(@NotNull Composite parent) {
        control = new Composite(parent, SWT.NONE);
        builtIn = new Button(control, SWT.RADIO);
        builtIn.setText("Use the built-in SSH client");
        // Not kept: radio buttons sharing a composite exclude each other, so the system choice
        // reads as builtIn being unselected.
        final Button system = new Button(control, SWT.RADIO);
        system.setText("Use the system SSH client (ssh on the PATH)");
        hint = new Label(control, SWT.WRAP);
        return this;
    }

    public void apply() {
        control.getParent().setLayout(new GridLayout(1, false));
        control.setLayout(new GridLayout(1, false));
        builtIn.setSelection(true);
    }

    public void register(@NotNull ControlBinder binder) {
        binder.bind(() -> hint.setText(builtIn.getSelection()
                                       ? "Keys are read from ~/.ssh; no ssh program is needed."
                                       : "Git runs ssh, which reads ~/.ssh/config and uses its agent."));
        builtIn.addListener(SWT.Selection, event -> binder.update());
    }

    public boolean isEnabled() {
        return builtIn.getSelection();
    }

    @NotNull
    public Control getControl() {
        return builtIn;
    }
}
