/*
 * Keeps the application's settings in a Java properties file. Each change rewrites the whole file
 * through a temporary file and an atomic move. The section objects it hands out are views that
 * read and write through this store's get and set, and they share one lock on the store. The
 * window settings are kept in a sibling windows.properties file.
 */
package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.syntevo.norterex.transport.ssh.SshSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SettingsStore implements ApplicationSettings, SettingsSource {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.settings");

  private final Path file;
  private final Properties properties = new Properties();
  private final WindowSettings windowSettings;

  /**
   * A missing file gives an empty store; an error reading an existing file is passed to the
   * caller.
   */
  public SettingsStore(@NotNull Path file) throws IOException {
    this.file = file;
    if (Files.isRegularFile(file)) {
      try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        properties.load(reader);
      }
    }
    // Built once after the properties are loaded and kept; the other section getters create a new
    // view on each call.
    windowSettings = new WindowSettings(new DialogStore(file.toAbsolutePath().resolveSibling("windows.properties")), getStartupSettings());
  }

  public boolean getBoolean(@NotNull String key, boolean defaultValue) {
    final Boolean value = getBooleanOrNull(key);
    return value != null ? value : defaultValue;
  }

  @Nullable
  public Boolean getBooleanOrNull(@NotNull String key) {
    final String value = get(key);
    // Boolean.valueOf gives true only for "true" in any case; any other stored text reads as
    // false, not as the default.
    return value != null ? Boolean.valueOf(value) : null;
  }

  public void setBoolean(@NotNull String key, boolean value) {
    set(key, String.valueOf(value));
  }

  /**
   * Stores the repository's own value, or with null drops it, so that the repository goes back to the default.
   */
  public void setValue(@NotNull Repository repository, @Nullable String value) {
    set("repository." + repository.getPath().toAbsolutePath(), value);
  }

  @NotNull
  public Path getFile() {
    return file;
  }

  @NotNull
  public Avatars getAvatars() {
    return new Avatars();
  }

  public boolean isCrashReports() {
    // An absent key gives true, so crash reports are on until they are turned off.
    return getBoolean("statistics.crashReports", true);
  }

  public void setCrashReports(boolean enabled) {
    setBoolean("statistics.crashReports", enabled);
  }

  public boolean isUsageStats() {
    // An absent key also gives true here.
    return getBoolean("statistics.usageStats", true);
  }

  public void setUsageStats(boolean enabled) {
    setBoolean("statistics.usageStats", enabled);
  }

  @NotNull
  @Override
  public GitSettings getGitSettings() {
    return new GitSettings(this);
  }

  @NotNull
  public DiffSettings getDiffSettings() {
    return new DiffSettings();
  }

  @NotNull
  @Override
  public SshSettings getSshSettings() {
    return new SshSettings(this);
  }

  @NotNull
  @Override
  public SetupStore getStartupSettings() {
    return new SetupStore(this);
  }

  @NotNull
  @Override
  public WindowSettings getWindowSettings() {
    return windowSettings;
  }

  @NotNull
  @Override
  public PerspectiveLayout getPerspective() {
    return new PerspectiveLayout(this);
  }

  @NotNull
  @Override
  public Preferences getRefreshSettings() {
    // Each call gives a new Preferences view over this store for the named section, so views hold
    // no state of their own beyond the store.
    return new Preferences(this, "refresh");
  }

  @NotNull
  public Preferences getDetailsSettings() {
    return new Preferences(this, "details");
  }

  @NotNull
  @Override
  public Preferences getColumnSettings() {
    return new Preferences(this, "columns");
  }

  @NotNull
  @Override
  public Preferences getFeatureSettings() {
    return new Preferences(this, "features");
  }

  @Nullable
  synchronized String get(@NotNull String key) {
    return properties.getProperty(key);
  }

  /**
   * Null removes the key, which makes getters fall back to their defaults.
   */
  synchronized void set(@NotNull String key, @Nullable String value) {
    if (value != null) {
      properties.setProperty(key, value);
    }
    else {
      properties.remove(key);
    }
    // Each change saves the whole file at once, so many changes in a row write the file once each.
    save();
  }

  @NotNull
  @Override
  public synchronized Map<String, String> getValues() {
    // The copy is sorted by key and separate from the store, so callers can change it freely.
    final Map<String, String> values = new TreeMap<>();
    for (String key : properties.stringPropertyNames()) {
      values.put(key, properties.getProperty(key));
    }
    return values;
  }

  private void save() {
    try {
      final Path directory = file.toAbsolutePath().getParent();
      Files.createDirectories(directory);
      // The temporary file is created in the target's own directory so that the move below stays
      // on one file system, as ATOMIC_MOVE needs.
      final Path temp = Files.createTempFile(directory, file.getFileName().toString(), ".tmp");
      try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
        properties.store(writer, null);
      }
      // Readers of the file see either the old or the new content, never a half-written one.
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException ex) {
      // A failed save is only logged; the new value stays in memory and goes out with the next
      // successful save.
      LOG.error("Could not save the settings to " + file, ex);
    }
  }

  /**
   * Whether the users' images are fetched from gravatar.com.
   */
  public final class Avatars {

    public boolean isEnabled() {
      // Off unless it has been turned on.
      return getBoolean("avatars.gravatar", false);
    }

    public void setEnabled(boolean enabled) {
      setBoolean("avatars.gravatar", enabled);
    }
  }
}
