package norterex;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefMapper {

    private RefMapper() {
    }

    /**
     * @throws RepoException if the key is no valid ref name
     */
    @Nullable
    static Ref2 parseRef(@Nullable RefKey key) throws RepoException {
        if (key == null) {
            return null;
        }
        if (!key.name.matches("[A-Z_]+") && !Repository.isValidRefName(key.name)) {
            throw new RepoException("Invalid ref name '" + key.name + "'.");
        }
        return Ref2.of(key.name);
    }

    @NotNull
    static RefKey toKey(@NotNull Ref2 ref) {
        return new RefKey(ref.getFullName());
    }

    /**
     * @return the name git's commands take: the branch name for a local branch, else the full ref name
     */
    @NotNull
    static String toGitName(@NotNull Ref2 ref) {
        return ref.isBranch() ? ref.getName() : ref.getFullName();
    }
}
