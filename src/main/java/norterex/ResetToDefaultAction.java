/*
 * An action labelled Reset to Default. When performed, it stores null as the given repository's
 * value in a settings store.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ResetToDefaultAction extends AbstractAction {
    private final @NotNull Repository repository;
    private final SettingsStore settings;

    ResetToDefaultAction(@NotNull Repository repository, @NotNull SettingsStore settings, boolean enabled) {
        super();
        this.repository = repository;
        this.settings = settings;

        this.setText("Reset to Default");
        // The enabled state is fixed by the caller at construction.
        this.setEnabled(enabled);
    }

    @Override
    protected void perform() {
        this.settings.setValue(repository, null);
    }
}
