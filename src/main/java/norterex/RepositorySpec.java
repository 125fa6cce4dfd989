package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The secure store: tokens and passwords in a file of the data directory of their own, not in the settings. The
 * settings hold only the id of each value.
 */
public final class RepositorySpec {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.secureStore");

  private final Path file;
  private Properties values;

  public RepositorySpec(@NotNull Path file) {
    this.file = file;
  }

  /**
   * Opens the store.
   *
   * @return whether it could be read
   */
  public synchronized boolean show(@Nullable StoreOptions options) {
    // The store is read once; later calls return true without re-reading the file.
    if (values != null) {
      return true;
    }
    final Properties loaded = new Properties();
    // A missing file opens an empty store and still counts as readable.
    if (Files.isRegularFile(file)) {
      try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        loaded.load(reader);
      }
      catch (IOException e) {
        LOG.error("Could not read the secure store " + file, e);
        // values stays null, so the next call tries to read again.
        return false;
      }
    }
    values = loaded;
    return true;
  }

  /**
   * Opens the store, then runs the callback in the UI thread.
   */
  public void showAsync(@Nullable StoreOptions options, @NotNull Callback callback) {
    // The callback never runs if the store can't be read.
    if (show(options)) {
      ThreadChecker.runLater(callback::complete);
    }
  }

  public void runWith(@Nullable StoreOptions options, @NotNull AccountCallback callback) {
    if (show(options)) {
      // Runs in the calling thread, not the UI thread, and only if the store could be read.
      callback.proceed();
    }
  }

  @Nullable
  public Entry get(@NotNull Preferences prefs, @NotNull String name) {
    final String id = prefs.getString(name, null);
    return id != null ? getEntry(id) : null;
  }

  /**
   * @return the value stored under the id, or null if the store can't be read
   */
  @Nullable
  public Entry getEntry(@NotNull String id) {
    return show(null) ? new Entry(id, getValue(id)) : null;
  }

  @NotNull
  public Entry create() {
    // A random id with no value; nothing is stored until the entry is stored or committed.
    return new Entry(UUID.randomUUID().toString(), null);
  }

  public void put(@NotNull Preferences prefs, @NotNull String name, @Nullable Entry entry) {
    // A null entry puts a null id under the name.
    prefs.putString(name, entry != null ? entry.id : null);
  }

  /**
   * Writes the entry's value to the file.
   */
  public synchronized void commit(@NotNull Entry entry) {
    // Stores first, which also opens the store; if it still can't be read, nothing is written.
    entry.store(null);
    if (values == null) {
      return;
    }
    try {
      Files.createDirectories(file.toAbsolutePath().getParent());
      // The temp file is in the target's own directory so the atomic move stays on one file
      // system.
      final Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName().toString(), ".tmp");
      try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
        values.store(writer, null);
      }
      // Readers see either the old file or the whole new one, never a partly written file.
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException e) {
      // The value stays in memory only; the failure is logged, not reported to the caller.
      LOG.error("Could not write the secure store " + file, e);
    }
  }

  @Nullable
  private synchronized String getValue(@NotNull String id) {
    // Callers reach this only after show succeeded, so values is not null.
    return values.getProperty(id);
  }

  private synchronized void putValue(@NotNull String id, @Nullable String value) {
    // Properties can't hold a null value, so null removes the id instead.
    if (value != null) {
      values.setProperty(id, value);
    }
    else {
      values.remove(id);
    }
  }

  /**
   * One secure value.
   */
  public final class Entry {

    @NotNull
    private final String id;
    @Nullable
    private String value;

    private Entry(@NotNull String id, @Nullable String value) {
      this.id = id;
      this.value = value;
    }

    @Nullable
    public String getValue() {
      return value;
    }

    public void setValue(@Nullable String value) {
      this.value = value;
    }

    /**
     * Keeps the value in the open store; {@link #commit} writes it.
     */
    public void store(@Nullable StoreOptions options) {
      if (show(options)) {
        putValue(id, value);
      }
    }

    public void store(@NotNull StoreOptions options, @NotNull Callback callback) {
      // The callback runs even when the store couldn't be opened.
      store(options);
      callback.complete();
    }
  }
}
