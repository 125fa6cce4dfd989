/*
 * Pairs a submodule entry with its file status and flags for display; getUrl forwards to the
 * entry, so it returns the .gitmodules url, not the repository config's.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A submodule as the file list shows it.
 */
public final class SubmoduleItem {
    private final SubmoduleEntry submodule;
    private final FileStatus status;
    private final FileStatusFlags flags;

    public SubmoduleItem(@NotNull SubmoduleEntry submodule, @NotNull FileStatus status, @NotNull FileStatusFlags flags) {
        this.submodule = submodule;
        this.status = status;
        this.flags = flags;
    }

    @NotNull
    public SubmoduleEntry getSubmodule() {
        return submodule;
    }

    @NotNull
    public FileStatus getStatus() {
        return status;
    }

    @NotNull
    FileStatusFlags getFlags() {
        return flags;
    }

    @Nullable
    public String getUrl() {
        return submodule.getUrl();
    }
}
