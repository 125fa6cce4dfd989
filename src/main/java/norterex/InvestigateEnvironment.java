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
  LicenseRegistry getLicenseRegistry();

  @NotNull
  ClientInfo getClientInfo();

  @NotNull
  IconCache getIconCache();

  @NotNull
  ClipboardService getClipboardService();

  @NotNull
  UiContext getUiContext();

  @NotNull
  SettingsNotifier getSettingsNotifier();

  @NotNull
  EnvironmentSettings getEnvironmentSettings();

  @NotNull
  EncodingInfo detectEncoding(@NotNull Path path, @NotNull ProcessContext processContext);

  @NotNull
  AppLifecycle getAppLifecycle();

  @NotNull
  SyntaxRegistry getSyntaxRegistry();

  @NotNull
  ErrorReporter getErrorReporter();

  @NotNull
  HttpClientFactory getHttpClientFactory();

  @NotNull
  ConnectionSettings getConnectionSettings();

  @NotNull
  AccountStore getAccountStore();

  @NotNull
  LicenseProvider getLicenseProvider();

  @NotNull
  LicenseStore getLicenseStore();

  @NotNull
  ProductInfo getProductInfo();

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
