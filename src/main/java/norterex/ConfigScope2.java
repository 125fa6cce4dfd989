/*
 * Wraps a JGit FS to give the user home and the system git config file. DEFAULT wraps FS.DETECTED,
 * and of returns DEFAULT for that same instance.
 */
package norterex;

import java.io.File;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigScope2 {
  public static final ConfigScope2 DEFAULT = new ConfigScope2(FS.DETECTED);

  private final FS fileSystem;

  private ConfigScope2(@NotNull FS fileSystem) {
    this.fileSystem = fileSystem;
  }

  public static void initialize() {
    // Sets the home of the shared detected FS, so later getUserHome calls on DEFAULT return
    // Config.USER_HOME.
    DEFAULT.fileSystem.setUserHome(new File(Config.USER_HOME));
  }

  @NotNull
  public static ConfigScope2 of(@NotNull FS fileSystem) {
    return fileSystem == DEFAULT.fileSystem ? DEFAULT : new ConfigScope2(fileSystem);
  }

  @NotNull
  public FS getFileSystem() {
    return fileSystem;
  }

  public File getUserHome() {
    return fileSystem.userHome();
  }

  @Nullable
  public File getSystemConfig() {
    return fileSystem.getGitSystemConfig();
  }
}
