/*
 * Represents a config file on disk as a ConfigSource2: it names itself by its path, opens the file
 * for reading, and turns include paths into new sources that share its base directory and its set
 * of included paths. Conditional includes are handed to IncludeCondition together with this file
 * and the base directory.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileConfigSource implements ConfigSource2 {
    private final Path file;
    private final Path baseDir;
    /**
     * Seeded in create with only the root file, then passed by reference to every source made by
     * resolveInclude, so one set is shared by the whole include tree.
     */
    private final Set includedPaths;

    public static FileConfigSource create(@NotNull Path filename, @NotNull Path baseDir) {
        Set<Path> includedPaths = new HashSet<>();
        includedPaths.add(filename);
        return new FileConfigSource(filename, baseDir, includedPaths);
    }

    private FileConfigSource(@NotNull Path file, @NotNull Path baseDir, @NotNull Set includedPaths) {
        this.file = file;
        this.baseDir = baseDir;
        this.includedPaths = includedPaths;
    }

    @Override
    @NotNull
    public String getName() {
        return this.file.toString();
    }

    @Override
    @NotNull
    public InputStream takeStream() throws IOException {
        return Files.newInputStream(this.file);
    }

    /**
     * Paths starting with ~/ resolve against baseDir, e.g. ~/extra.inc with base /u gives
     * /u/extra.inc; any other path resolves against this file's directory. Returns null unless the
     * result is an existing regular file.
     */
    @Nullable
    public FileConfigSource resolveInclude(@NotNull String path, int line) {
        Path base = this.file.getParent();
        Path filename;
        if (path.startsWith("~/")) {
            filename = this.baseDir.resolve(path.substring(2));
        } else {
            filename = base.resolve(path);
        }

        return !Files.isRegularFile(filename) ? null : new FileConfigSource(filename, this.baseDir, this.includedPaths);
    }

    @Override
    @Nullable
    public IncludeCondition includeIf(@NotNull String expr, int line) throws ConfigException2 {
        return IncludeCondition.parse(expr, this.file, this.baseDir);
    }

    @Override
    @Nullable
    public ConfigSource2 include(@NotNull String path, int line) {
        return this.resolveInclude(path, line);
    }
}
