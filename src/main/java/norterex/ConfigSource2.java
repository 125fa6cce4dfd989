package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where {@link ConfigFileReader} reads a configuration from, and resolves its includes against.
 */
public interface ConfigSource2 {
    @NotNull
    String getName();

    @NotNull
    InputStream takeStream() throws IOException;

    @Nullable
    ConfigSource2 include(@NotNull String path, int line) throws ConfigException2;

    @Nullable
    IncludeCondition includeIf(@NotNull String expr, int line) throws ConfigException2;
}
