/*
 * Adapts JGit's CanonicalTreeParser to NodeIterator and recovers from missing tree objects. When
 * resetTo or a subtree open hits MissingObjectException, it asks the repository's filter config
 * via checkOpt with treeObject true and, on true, parses the same id once more. The path, id and
 * mode getters read the parser's current entry, and advance steps one entry.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyTreeIterator extends CanonicalTreeParser implements NodeIterator {
    @NotNull private final ObjectReader reader;
    private final Repository3 repository;

    public static LazyTreeIterator of(@NotNull Repository3 repository, @NotNull ObjectReader reader) {
        return new LazyTreeIterator(repository, reader);
    }

    private LazyTreeIterator(Repository3 repository, @NotNull ObjectReader reader) {
        super();
        this.repository = repository;
        this.reader = reader;
    }

    @Override
    public String getPath() {
        // getName copies the name bytes into buf at the same offset they have in the parser's
        // path, so buf is sized s + l and only the l bytes from s are decoded; the result is the
        // entry name alone, not its parent path.
        int s = getNameOffset();
        int l = getNameLength();
        byte[] buf = new byte[s + l];
        getName(buf, s);
        return new String(buf, s, l, StandardCharsets.UTF_8);
    }

    @Nullable
    @Override
    public ObjectKey getObjectId() {
        return ObjectKeyFactory.ofNullable((AnyObjectId) getEntryObjectId());
    }

    @Override
    public FileMode2 getFileType() {
        return FileMode2.of(getEntryFileMode());
    }

    @Override
    public void advance() {
        // Moves forward exactly one entry.
        next(1);
    }

    @SneakyThrows
    @Override
    public void resetTo(@NotNull ObjectKey id) {
        try {
            ObjectId objectId = JGitRepository.toObjectId(id);
            try {
                reset(reader, objectId);
            } catch (MissingObjectException e) {
                // A false check throws RepoException, which the next catch wraps in IOException
                // and the outer catch wraps again in RepoException, so the caller gets the
                // MissingObjectException nested three levels deep.
                try {
                    if (!repository.getFilterConfig().checkOpt(Collections.singleton(id), true, repository)) {
                        throw new RepoException(e);
                    }
                } catch (RepoException ex) {
                    throw new IOException(ex);
                }
                // A second MissingObjectException here is an IOException and leaves as
                // RepoException through the outer catch.
                reset(reader, objectId);
            }
        } catch (IOException e) {
            throw new RepoException(e);
        }
    }

    @SneakyThrows
    @Override
    public CanonicalTreeParser createSubtreeIterator(ObjectReader reader, MutableObjectId idBuffer)  {
        try {
            return createSubtree(reader, idBuffer);
        } catch (MissingObjectException e) {
            try {
                // idBuffer holds the id of the subtree entry whose open just failed, so it names
                // the tree to check.
                ObjectKey id = ObjectKeyFactory.of(idBuffer.toObjectId());
                if (!repository.getFilterConfig().checkOpt(Collections.singleton(id), true, repository)) {
                    // On a false check the original MissingObjectException is rethrown; a
                    // RepoException from the check leaves as IOException.
                    throw e;
                }
            } catch (RepoException ex) {
                throw new IOException(ex);
            }
            return createSubtree(reader, idBuffer);
        }
    }

    /**
     * Calls the superclass directly so the retry does not re-enter the overriding method and its
     * recovery path.
     */
    private CanonicalTreeParser createSubtree(ObjectReader reader, MutableObjectId idBuffer) throws IOException {
        return super.createSubtreeIterator(reader, idBuffer);
    }
}
