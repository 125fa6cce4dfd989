/*
 * A single shared instance reads the name of a properties file from Config on each call and
 * returns that file's entries as a map sorted by key. No values are cached, so a changed file or
 * setting shows on the next call.
 */
package norterex;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * The additional data sent to the licence servers: the properties file named by {@code licensing.additionalData}.
 */
public final class KeyStore {

    private static final KeyStore instance = new KeyStore();

    @NotNull
    public static KeyStore getInstance() {
        return instance;
    }

    private KeyStore() {
    }

    @NotNull
    Map<String, String> getValues() throws IOException {
        final Map<String, String> values = new TreeMap<>();
        final String file = Config.getString("licensing.additionalData", null);
        // With no file configured, the result is an empty map and no error.
        if (file == null) {
            return values;
        }

        final Properties properties = new Properties();
        // The file is read as UTF-8 through a Reader. A missing or unreadable file throws
        // IOException to the caller.
        try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        for (String key : properties.stringPropertyNames()) {
            values.put(key, properties.getProperty(key));
        }
        return values;
    }
}
