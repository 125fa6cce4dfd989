package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TreeProcessor {
    /**
     * Returns false if processing should be stopped.
     */
    boolean process(@NotNull ObjectKey treeId, @NotNull List<ObjectKey> entries) throws RepoException;
}
