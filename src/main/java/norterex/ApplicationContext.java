/*
 * Access to the application's settings, their migration, and its layout and UI settings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ApplicationContext {

    @NotNull
    ApplicationSettings getSettings();

    @NotNull
    SettingsMigration getSettingsMigration();

    @NotNull
    ApplicationSettings getLayoutSettings();

    @NotNull
    ApplicationSettings getUiSettings();
}
