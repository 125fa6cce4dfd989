/*
 * Captures a one-time snapshot of a file: its kind, executable flag, modification time, size and,
 * for symlinks, the link target. All values are read in the static factory and only exposed
 * afterwards, so later changes on disk are not reflected.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

class FileInfo
{
    private final FilePathSpec attributeId;
    private final Path path;
    private final FileKind kind;
    private final long ctime;
    private final long size;
    private final long modifiedTime;
    private final String linkTarget;
    private final boolean executable;

    /**
     * Delegates to read; every field is filled at this point.
     */
    public static FileInfo of(final Path path, final FilePathSpec attributeId) throws RepoException {
        return read(path, attributeId);
    }

    private FileInfo(final FilePathSpec attributeId, final Path path, final FileKind kind, final long ctime, final long size, final long modifiedTime, @Nullable final String linkTarget, final boolean isExecutable) {
        this.attributeId = attributeId;
        this.path = path;
        this.kind = kind;
        this.ctime = ctime;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.linkTarget = linkTarget;
        this.executable = isExecutable;
    }

    @Nullable
    public Path getPath() {
        return this.path;
    }

    public boolean isExecutable() {
        return this.executable;
    }

    @Nullable
    public String getLinkTarget() {
        return this.linkTarget;
    }

    public FileKind getKind() {
        return this.kind;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public long getCtime() {
        return this.ctime;
    }

    public long getSize() {
        return this.size;
    }

    private static FileInfo read(final Path path, final FilePathSpec attributeId) throws RepoException {
        final FileKind kind = FileKinds.kindOf(path);
        final boolean isExecutable = FileKinds.isExecutable(path);
        // ctime is not read here; -1 is stored for every file.
        final long ctime = -1L;
        long mtime;
        try {
            // Nanoseconds since the epoch; for example, a time 1.5 s after the epoch becomes
            // 1_500_000_000.
            mtime = Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS);
        }
        catch (IOException e) {
            // A failed read stores 0 instead of propagating the IOException, so the snapshot is
            // still built.
            mtime = 0L;
        }
        String linkTarget = null;
        long size;
        // For a symlink the size is the UTF-8 byte length of the target text, not the size of what
        // it points to: "dir/ä" is 5 characters but 6 bytes.
        if (kind == FileKind.SYMLINK) {
            linkTarget = FileKinds.readLinkTarget(path);
            size = linkTarget.getBytes(StandardCharsets.UTF_8).length;
        }
        else {
            size = FileUtil.size(path);
        }
        return new FileInfo(attributeId, path, kind, ctime, size, mtime, linkTarget, isExecutable);
    }
}
