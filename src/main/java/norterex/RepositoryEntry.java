package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepositoryEntry {
    @NotNull
    RemoteUrl getSelection();

    @NotNull
    String getName();
}
