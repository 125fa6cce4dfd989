package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;

/**
 * Git's "&lt;file&gt;.lock" protocol: the new content is written to the lock file, which then replaces the file.
 */
final class LockFile {
    private final Path target;
    private final Path lock;

    @NotNull
    static LockFile acquire(@NotNull Path target) throws IOException {
        Path lock = target.resolveSibling(target.getFileName() + ".lock");
        Files.createFile(lock);
        return new LockFile(target, lock);
    }

    private LockFile(Path target, Path lock) {
        this.target = target;
        this.lock = lock;
    }

    void write(byte[] content) throws IOException {
        Files.write(lock, content);
        Files.move(lock, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    void unlock() {
        try {
            Files.deleteIfExists(lock);
        } catch (IOException ignored) {
            // the lock file stays; git reports it on the next write
        }
    }
}
