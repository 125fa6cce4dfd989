/*
 * Thin static wrappers over java.nio and java.io file calls, some of which turn failures into
 * null, false or an empty string instead of exceptions.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileUtil {

    private FileUtil() {
    }

    @NotNull
    public static Path toPath(@NotNull String path) {
        // Throws InvalidPathException for a string the file system rejects; the String overload of
        // resolve returns null instead.
        return Paths.get(path);
    }

    @Nullable
    public static Path toPath(@Nullable File file) {
        return file != null ? file.toPath() : null;
    }

    @NotNull
    public static String absolutePath(@NotNull Path path) {
        return path.toAbsolutePath().toString();
    }

    @NotNull
    public static Path toRealPath(@NotNull Path path) throws IOException {
        return path.toRealPath();
    }

    @NotNull
    public static Path resolve(@NotNull Path directory, @NotNull String relativePath) {
        return directory.resolve(relativePath);
    }

    /**
     * Returns null if the directory or the result is no valid path.
     */
    @Nullable
    public static Path resolve(@NotNull String directory, @NotNull String relativePath) {
        try {
            return Paths.get(directory).resolve(relativePath);
        }
        catch (InvalidPathException ex) {
            return null;
        }
    }

    @NotNull
    public static String fileName(@NotNull Path path) {
        final Path name = path.getFileName();
        // A root path such as / has no file name and gives an empty string.
        return name != null ? name.toString() : "";
    }

    /**
     * The size of the file, 0 if it doesn't exist.
     */
    public static long size(@NotNull Path path) {
        return path.toFile().length();
    }

    /**
     * The modification time in milliseconds, 0 if the file doesn't exist.
     */
    public static long lastModified(@NotNull Path path) {
        return path.toFile().lastModified();
    }

    public static boolean createDirectories(@NotNull Path directory) {
        try {
            // An existing directory counts as success; any IOException gives false.
            Files.createDirectories(directory);
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    public static void ensureFile(@NotNull Path file) throws IOException {
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
    }

    public static void delete(@NotNull Path path) throws IOException {
        // A missing path is not an error; a non-empty directory throws DirectoryNotEmptyException.
        Files.deleteIfExists(path);
    }

    public static void move(@NotNull Path source, @NotNull Path target) throws IOException {
        // An existing target is overwritten; without the option the move would fail.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    @NotNull
    public static Writer openWriter(@NotNull Path path) throws IOException {
        // Creates or truncates the file; the caller must close the writer.
        return Files.newBufferedWriter(path, StandardCharsets.UTF_8);
    }
}
