/*
 * Exposes config text read from an InputStream through the Config2 queries. fromStream wraps the
 * stream in a StreamConfigSource, parses it once into a ParsedConfig and keeps that result. Every
 * query then delegates to the ParsedConfig with null as its final argument, and getPath returns
 * null because no file backs this config.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StreamConfig extends ConfigBase {
    private final @NotNull
    ParsedConfig config;

    @NotNull
    public static Config2 fromStream(@NotNull InputStream stream, @NotNull String name) throws ConfigException2 {
        // An IOException while reading becomes a ConfigException2 for the stream's name, with no
        // line number.
        try {
            final StreamConfigSource source = new StreamConfigSource(stream, name);
            final ParsedConfig config = ParsedConfig.parse(source, false);
            return new StreamConfig(config, name);
        } catch (IOException e) {
            throw ConfigException2.forLocation(name, (Integer) null, e);
        }
    }

    private StreamConfig(@NotNull ParsedConfig config, @NotNull String name) {
        super(name);
        this.config = config;
    }

    @Override
    public boolean hasSection(@NotNull String section) {
        return this.config.hasSection(section, null);
    }

    @Override
    public @NotNull
    Set<String> getSubsections(@NotNull String section) {
        return this.config.getSubsections(section, null);
    }

    @Override
    public boolean hasSubsection(@NotNull String section, @Nullable String name) {
        return this.config.hasSubsection(section, name, null);
    }

    @Override
    public boolean hasValue(@NotNull String section, @Nullable String name, @NotNull String value) {
        return this.config.hasEntry(section, name, value, null);
    }

    @Override
    public void forEachEntry(@NotNull ConfigEntryVisitor visitor) {
        // Adapts the four-argument callback to the visitor, passing null as its fifth argument.
        this.config.forEach(null, (section, subsection, name, value) -> visitor.process(section, subsection, name, value, null));
    }

    @Override
    public @Nullable
    Path getPath() {
        return null;
    }

    @Override
    protected @Nullable
    ConfigEntry findEntry(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return this.config.findEntry(section, subsection, name, null);
    }

    @Override
    protected @NotNull
    List<ConfigEntry> findEntries(@NotNull String section, @Nullable String subsection, @NotNull String name) {
        return this.config.findEntries(section, subsection, name, null);
    }

}
