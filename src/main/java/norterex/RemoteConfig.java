package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The refs of a repository as they were when its remotes were read.
 */
public final class RemoteConfig {
    private final List<RefInfo> refs;

    private RemoteConfig(@NotNull List<RefInfo> refs) {
        this.refs = refs;
    }

    @NotNull
    static RemoteConfig of(@NotNull List<RefInfo> refs) {
        return new RemoteConfig(List.copyOf(refs));
    }
}
