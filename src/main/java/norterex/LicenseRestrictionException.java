/*
 * Carries the repository directory, an optional remote URL and title, and whether options are to
 * be shown, alongside its message. These are public final fields for whoever catches it.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The licence does not allow to open a repository.
 */
class LicenseRestrictionException extends Exception {

  @NotNull
  public final Path repositoryDir;
  @Nullable
  public final RemoteUrl remoteUrl;
  @Nullable
  public final String title;
  public final boolean showOptions;

  LicenseRestrictionException(@NotNull Path repositoryDir, @Nullable RemoteUrl remoteUrl, @Nullable String title, @NotNull String message) {
    // This form leaves showOptions false.
    this(repositoryDir, remoteUrl, title, message, false);
  }

  LicenseRestrictionException(@NotNull Path repositoryDir, @Nullable RemoteUrl remoteUrl, @Nullable String title, @NotNull String message,
                              boolean showOptions) {
    super(message);
    this.repositoryDir = repositoryDir;
    this.remoteUrl = remoteUrl;
    this.title = title;
    this.showOptions = showOptions;
  }
}
