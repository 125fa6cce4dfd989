/*
 * Supplies the host services the investigate window needs, from the executor, settings and UI
 * context to license, HTTP and connection objects. The window, its context and its actions all
 * fetch these through this one interface. Every method is declared non-null.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public interface InvestigateEnvironment {

  @NotNull
  WindowHost getWindowHost();

  @NotNull
  Executor getExecutor();

  @NotNull
  SettingsStore getSettingsStore();

  @NotNull
  AppServices getServices();

  @NotNull
  ActivationManager getLicenseRegistry();

  @NotNull
  Registry getClientInfo();

  @NotNull
  IconCache getIconCache();

  @NotNull
  ClipboardService getClipboardService();

  @NotNull
  UiContext getUiContext();

  /**
   * Source of settings-change subscriptions; InvestigateContent registers its text-component
   * listener here and later removes it.
   */
  @NotNull
  SettingsNotifier getSettingsNotifier();

  @NotNull
  EnvironmentSettings getEnvironmentSettings();

  /**
   * Chooses the text encodings to offer for a file; InvestigateContext.detectEncoding forwards
   * here unchanged.
   */
  @NotNull
  TextFileSupport detectEncoding(@NotNull Path path, @NotNull ProcessContext processContext);

  @NotNull
  AppLifecycle getAppLifecycle();

  @NotNull
  SyntaxRegistry getSyntaxRegistry();

  @NotNull
  ErrorReporter getErrorReporter();

  @NotNull
  HttpClientFactory getHttpClientFactory();

  @NotNull
  SslSettings getConnectionSettings();

  @NotNull
  RepositorySpec getAccountStore();

  @NotNull
  LicenseProvider getLicenseProvider();

  @NotNull
  LicenseStore getLicenseStore();

  @NotNull
  ProductVersion getProductInfo();

  @NotNull
  TextComponentSettings getTextComponentSettings();

  @NotNull
  PreferenceService getPreferenceService();

  @NotNull
  FileLogCache getFileLogCache();

  @NotNull
  LogWindowOpener getLogWindowOpener();

  @NotNull
  MessageBundle getMessageBundle();

  @NotNull
  Notifier getNotifier();
}
