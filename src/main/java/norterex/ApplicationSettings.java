/*
 * Hands out the application's settings objects, each getter declared non-null; SshSettings writes
 * its built-in flag to a SettingsStore, and three getters share the Preferences type.
 */
package norterex;

import com.syntevo.norterex.transport.ssh.SshSettings;
import org.jetbrains.annotations.NotNull;

public interface ApplicationSettings {

    @NotNull
    GitSettings getGitSettings();

    @NotNull
    SshSettings getSshSettings();

    @NotNull
    SetupStore getStartupSettings();

    @NotNull
    WindowSettings getWindowSettings();

    @NotNull
    PerspectiveLayout getPerspective();

    @NotNull
    Preferences getRefreshSettings();

    @NotNull
    Preferences getColumnSettings();

    @NotNull
    Preferences getFeatureSettings();
}
