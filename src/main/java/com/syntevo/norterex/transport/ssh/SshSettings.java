package com.syntevo.norterex.transport.ssh;

import norterex.SettingsStore;
import org.jetbrains.annotations.NotNull;

/**
 * Whether SSH connections use the built-in client instead of the system's ssh.
 */
public final class SshSettings {

    private final SettingsStore store;

    public SshSettings(@NotNull SettingsStore store) {
        this.store = store;
    }

    public void setEnabled(boolean enabled) {
        store.setBoolean("ssh.builtIn", enabled);
    }
}
