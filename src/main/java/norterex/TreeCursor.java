/*
 * Forward-only cursor over tree entries: moveNext advances, the path getters describe the current
 * position, and the per-index getters and compareEntries address each of getEntryCount entries
 * there.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TreeCursor {
    boolean moveNext() throws MissingObjectException2, IoFailureException, ConfigException3;

    byte[] getRawPath();

    String getPath();

    @NotNull
    FilePathSpec getPathFor(PathFactory pathFactory);

    @Nullable ObjectKey getObjectIdAt(int index);

    int getEntryCount();

    @NotNull FileMode2 getFileTypeAt(int index);

    boolean compareEntries(int index1, int index2);
}
