package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the clone wizard keeps in the settings: the URL typed last, the recent sources, the local repository cloned
 * last and the directory cloned into last.
 */
final class CloneSettings {

  private final Preferences preferences;
  private final RecentList recentUrls;

  CloneSettings(@NotNull Preferences preferences, @NotNull RecentList recentUrls) {
    this.preferences = preferences;
    this.recentUrls = recentUrls;
  }

  public void setUrl(@NotNull String url) {
    preferences.putString("url", url);
  }

  @NotNull
  public List<String> getRecentUrls() {
    return recentUrls.getAll();
  }

  @Nullable
  public Path getRepositoryPath() {
    return Preferences.readPath("repositoryPath", preferences);
  }

  public void setRepositoryPath(@NotNull Path path) {
    Preferences.writePath("repositoryPath", path, preferences);
  }

  @Nullable
  public Path getPath() {
    return Preferences.readPath("directory", preferences);
  }

  public void setPath(@NotNull Path path) {
    Preferences.writePath("directory", path, preferences);
  }
}
