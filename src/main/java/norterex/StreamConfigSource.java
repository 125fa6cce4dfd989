/*
 * Config source over a caller-supplied stream, with no include support. takeStream hands out the
 * stream once and clears the field, so a second call returns null. include and includeIf always
 * throw a ConfigException2 naming the source and line.
 */
package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class StreamConfigSource implements ConfigSource2 {
    private final @NotNull
    String name;
    private @NotNull
    InputStream stream;


    public StreamConfigSource(@NotNull InputStream stream, @NotNull String name) {
        this.stream = stream;
        this.name = name;
    }

    @Override
    public @NotNull
    String getName() {
        return name;
    }

    @Override
    public @NotNull
    InputStream takeStream() {
        InputStream stream = this.stream;
        this.stream = null;
        return stream;
    }

    @Override
    public @NotNull
    StreamConfigSource include(@NotNull String value, int line) throws ConfigException2 {
        throw ConfigException2.create(name, line, "'include' is not supported when loading config from stream");
    }

    @Override
    public IncludeCondition includeIf(@NotNull String gitDir, int line) throws ConfigException2 {
        throw ConfigException2.create(name, line, "'includeif' is not supported when loading config from stream");
    }

}
