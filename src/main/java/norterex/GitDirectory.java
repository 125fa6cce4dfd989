package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The administrative directory of a repository, as the conditions of "includeIf" see it.
 */
public final class GitDirectory {
    private final Path path;

    @NotNull
    public static GitDirectory of(@NotNull Path path) {
        return new GitDirectory(path.toAbsolutePath().normalize());
    }

    private GitDirectory(@NotNull Path path) {
        this.path = path;
    }

    @NotNull
    public Path getPath() {
        return path;
    }

    /**
     * @return the short name of the branch HEAD points to, null if HEAD is detached or can't be read
     */
    @Nullable
    String getCurrentBranch() {
        try {
            String head = Files.readString(path.resolve("HEAD"), StandardCharsets.UTF_8).trim();
            return head.startsWith("ref: refs/heads/") ? head.substring("ref: refs/heads/".length()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
