package norterex;

import org.jetbrains.annotations.NotNull;

public final class AppContext implements ApplicationContext {
   private final UiTheme theme;
   private final SettingsStore settings;
   private final SettingsMigration settingsMigration;

   public AppContext(@NotNull UiTheme theme, @NotNull SettingsStore settings) {
      this.theme = theme;
      this.settings = settings;
      this.settingsMigration = new SettingsMigration(settings);
   }

   @NotNull
   public UiTheme getTheme() {
      return theme;
   }

   @NotNull
   @Override
   public SettingsStore getSettings() {
      return settings;
   }

   @NotNull
   public WindowSettings getWindowSettings() {
      return settings.getWindowSettings();
   }

   @NotNull
   @Override
   public SettingsMigration getSettingsMigration() {
      return settingsMigration;
   }

   @NotNull
   @Override
   public SettingsStore getLayoutSettings() {
      return settings;
   }

   @NotNull
   @Override
   public SettingsStore getUiSettings() {
      return settings;
   }
}
