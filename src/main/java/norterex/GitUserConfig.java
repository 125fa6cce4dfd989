/*
 * Holds the user name and email read from a repository's Git config and writes them back only when
 * they were found missing. loadUserConfig must run before saveUserConfig, because it sets the
 * userConfigMissing flag that saveUserConfig checks; the setters change the values to be written
 * in between. A load failure is logged and clears all three fields, so a later save returns at
 * once.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GitUserConfig {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.gitconfig");

  @Nullable
  private String userName;
  @Nullable
  private String userEmail;
  /**
   * True only when the config loaded and the name or the email was absent.
   */
  private boolean userConfigMissing;

  @Nullable
  public String getUserName() {
    return userName;
  }

  public void setUserName(@Nullable String userName) {
    this.userName = userName;
  }

  @Nullable
  public String getUserEmail() {
    return userEmail;
  }

  public void setUserEmail(@Nullable String userEmail) {
    this.userEmail = userEmail;
  }

  public boolean loadUserConfig(@NotNull GitSettings repositoryLocation) {
    final GitConfig2 config;
    try {
      config = Repository3.loadConfig(ProcessCommand.configFor(repositoryLocation.getPath()));
    } catch (ConfigException | ConfigException2 e) {
      LOG.error("error loading user config", e);
      userName = null;
      userEmail = null;
      userConfigMissing = false;
      return false;
    }

    final String savedUserName = config.getString("user", null, "name");
    final String savedUserEmail = config.getString("user", null, "email");

    this.userName = savedUserName;
    this.userEmail = savedUserEmail;

    // For example, a loaded config with a name but no email gives true, while an unloaded config
    // gives false even when both are absent.
    userConfigMissing = config.isLoaded() && (savedUserName == null || savedUserEmail == null);
    return userConfigMissing;
  }

  public void saveUserConfig(@NotNull GitSettings repositoryLocation) {
    if (!userConfigMissing) {
      return;
    }

    final Path repositoryPath = repositoryLocation.getPath();
    if (repositoryPath == null) {
      return;
    }

    final GitConfig2 config;
    try {
      config = Repository3.loadConfig(ProcessCommand.configFor(repositoryPath));
    } catch (ConfigException | ConfigException2 e) {
      LOG.error("error loading user config", e);
      return;
    }

    // Null or empty values are unset rather than written as empty strings.
    setConfigValue("user", "name", userName, config);
    setConfigValue("user", "email", userEmail, config);
    try {
      // A failed save is only logged; a non-null email is still remembered afterwards.
      config.save();
    } catch (ConfigException2 e) {
      LOG.error("error saving " + config.getPath(), e);
    }

    if (userEmail != null) {
      Product.rememberEmail(userEmail);
    }
  }

  private void setConfigValue(String section, String name, @Nullable String value, GitConfig2 config) {
    if (Strings.isEmpty(value)) {
      config.unset(section, null, name);
    } else {
      config.setString(section, null, name, value);
    }
  }
}
