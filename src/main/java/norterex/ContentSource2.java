/*
 * Exposes stored content as a size, as raw bytes that may be null, or as a value read with a
 * ContentOption.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ContentSource2 {
    long getSize() throws RepoException;
    @Nullable
    byte[] getBytes() throws RepoException;
    @Nullable Object read(ContentOption opt) throws RepoException;
}
