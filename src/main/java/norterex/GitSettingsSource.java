/*
 * Loads a UTF-8 properties file and returns its entries, sorted by key, as imported settings.
 */
package norterex;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the settings to import; the Git settings are left out, as the setup chooses the executable anew.
 */
final class GitSettingsSource {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.setup");

    private final GitSettings gitSettings;

    GitSettingsSource(@NotNull GitSettings gitSettings) {
        this.gitSettings = gitSettings;
    }

    @NotNull
    List<ImportedSetting> read(@NotNull Path file) {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        catch (IOException e) {
            LOG.warn("Could not read the settings to import from " + file + ": " + e.getMessage());
            // An unreadable file logs a warning and yields no settings rather than failing the
            // import.
            return List.of();
        }
        final List<ImportedSetting> settings = new ArrayList<>();
        // The TreeSet sorts keys alphabetically, so the result order is the same on every run.
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            // Drops keys beginning with git., such as git.executable.
            if (!gitSettings.isOwnKey(key)) {
                settings.add(new ImportedSetting(key, properties.getProperty(key)));
            }
        }
        return settings;
    }
}
