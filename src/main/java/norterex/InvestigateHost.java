/*
 * Lists the window services an InvestigateController reaches through its host. The controller
 * shown uses detectEncoding when it has no fixed encoding, its text settings for the font and its
 * syntax registry for colouring. It calls openFile and closeFile as a pair around one read.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an {@link InvestigateController} is given by its window: the executor, files and their encodings, settings,
 * the syntax colouring and the window's licence.
 */
public interface InvestigateHost {

  @NotNull
  Executor getExecutor();

  @NotNull
  FileHandle openFile(@NotNull Path path, @NotNull TextFileSupport supportedEncodings);

  /**
   * Takes back a handle from openFile. InvestigateController calls it in a finally block, so it
   * runs even when the read fails.
   */
  void closeFile(@NotNull FileHandle resolver);

  @NotNull
  TextFileSupport detectEncoding(@NotNull Path path, @NotNull ProcessContext processContext);

  @NotNull
  SettingsStore getSettings();

  @NotNull
  FileSystemService getFileSystem();

  @NotNull
  FileLogCache getFileLogCache();

  @NotNull
  ActivationManager getLicenseManager();

  @NotNull
  TaskScheduler getTaskRunner();

  @NotNull
  IconCache getIconCache();

  @NotNull
  ClipboardService getClipboard();

  @NotNull
  BlameStore getStore();

  @NotNull
  DiffSettings getDiffSettings();

  @NotNull
  TextComponentSettings getTextComponentSettings();

  @NotNull
  SyntaxRegistry getSyntaxRegistry();

  @Nullable
  LicenseMonitor getFileLog();

  @NotNull
  LicenseSource getLicenseSource();
}
