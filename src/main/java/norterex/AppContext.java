package norterex;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public final class AppContext implements ApplicationContext, com.syntevo.norterex.AppContext {
   private final UiTheme theme;
   private final SettingsStore settings;
   private final SettingsMigration settingsMigration;
   private final Executor executor;
   private final ActivationManager activationManager;
   private final Preferences preferences;

   public AppContext(@NotNull UiTheme theme, @NotNull SettingsStore settings, @NotNull Executor executor, @NotNull ActivationManager activationManager) {
      this.theme = theme;
      this.settings = settings;
      this.settingsMigration = new SettingsMigration(settings);
      this.executor = executor;
      this.activationManager = activationManager;
      this.preferences = new Preferences(settings, "std");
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

   @NotNull
   @Override
   public Executor getScheduler() {
      return executor;
   }

   @NotNull
   @Override
   public FileSystem getFileWatcher() {
      return FileSystems.getDefault();
   }

   @NotNull
   @Override
   public Preferences getPreferences() {
      return preferences;
   }

   @NotNull
   @Override
   public ActivationManager getLicenseManager() {
      return activationManager;
   }

   @NotNull
   @Override
   public RepositoryOpener getGitExecutable() {
      return new RepositoryOpener(ProcessCommand.configFor(getGitPath()));
   }

   @NotNull
   @Override
   public ProcessCommand createAuthenticator(boolean interactive, @NotNull ProcessContext context) {
      return new ProcessCommand(getGitPath(), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
   }

   @NotNull
   private Path getGitPath() {
      final Path git = settings.getGitSettings().getPath();
      return git != null ? git : Path.of("git");
   }
}
