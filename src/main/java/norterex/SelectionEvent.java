package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A file chosen among the files of a commit.
 */
public record SelectionEvent(@NotNull CommitRef getCommit, @NotNull FilePathSpec getPath) {
}
