package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A linked work tree of a repository and the commit its HEAD is at.
 */
public final class WorkTreeEntry {
    @NotNull
    private final ObjectKey id;
    @NotNull
    private final Path url;

    WorkTreeEntry(@NotNull ObjectKey id, @NotNull Path url) {
        this.id = id;
        this.url = url;
    }

    @NotNull
    public ObjectKey getId() {
        return id;
    }

    @NotNull
    public Path getUrl() {
        return url;
    }
}
