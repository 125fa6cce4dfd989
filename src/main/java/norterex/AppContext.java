package norterex;

import org.jetbrains.annotations.NotNull;

public final class AppContext implements ApplicationContext {
   static final String SECURE_STORE_FILE = "secure.properties";

   private final UiTheme theme;
   private final SettingsStore settings;
   private final SettingsMigration settingsMigration;
   private final HostingProviderStore hostingProviders;

   public AppContext(@NotNull UiTheme theme, @NotNull SettingsStore settings) {
      this.theme = theme;
      this.settings = settings;
      this.settingsMigration = new SettingsMigration(settings);
      this.hostingProviders = new HostingProviderStore(settings, new RepositorySpec(settings.getFile().toAbsolutePath().resolveSibling(SECURE_STORE_FILE)));
   }

   /**
    * The hosting accounts; their tokens lie in the secure store beside the settings.
    */
   @NotNull
   public HostingProviderStore getHostingProviders() {
      return hostingProviders;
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
