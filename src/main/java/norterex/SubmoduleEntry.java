/*
 * Immutable record of one submodule: its name and path, the url from .gitmodules and the one from
 * the repository config, the update mode and two nullable flags.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SubmoduleEntry {

  private final String name;
  private final FilePathSpec path;
  private final String url;
  private final String configUrl;
  private final String updateMode;
  private final Boolean active;
  private final Boolean initialized;

  SubmoduleEntry(@NotNull String name, @NotNull FilePathSpec path, @Nullable String url, @Nullable String configUrl, @Nullable String updateMode, @Nullable Boolean active, @Nullable Boolean initialized) {
    this.name = name;
    this.path = path;
    this.url = url;
    this.configUrl = configUrl;
    this.updateMode = updateMode;
    this.active = active;
    this.initialized = initialized;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @Nullable
  public String getUrl() {
    return url;
  }

  @Nullable
  public String getConfigUrl() {
    return configUrl;
  }

  @Nullable
  public String getUpdateMode() {
    return updateMode;
  }

  public boolean isActive() {
    // A null active flag counts as active; only an explicit false makes the submodule inactive.
    return !Boolean.FALSE.equals(active);
  }

  public boolean isRegistered() {
    // Registered means the repository config holds a url for it, whatever .gitmodules says.
    return configUrl != null;
  }

  @Nullable
  public Boolean getInitialized() {
    return initialized;
  }
}
