/*
 * Reads and writes the setup wizard's choices as strings and booleans in the store's setup
 * section.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The choices of the setup wizard.
 */
public final class SetupStore {

    private final Preferences preferences;

    SetupStore(@NotNull SettingsStore store) {
        this.preferences = new Preferences(store, "setup");
    }

    @Nullable
    public StartupMode getMode() {
        final String mode = preferences.getString("mode", null);
        // The stored name must match a StartupMode constant exactly; any other text makes valueOf
        // throw IllegalArgumentException.
        return mode != null ? StartupMode.valueOf(mode) : null;
    }

    public void setMode(@NotNull StartupMode mode) {
        preferences.putString("mode", mode.name());
    }

    public void setPreferred(boolean preferred) {
        preferences.putBoolean("logWindowPreferred", preferred);
    }
}
