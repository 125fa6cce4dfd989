package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class PathUtils {
    private PathUtils() {
    }

    /**
     * The path and all its parents, from {@link FilePathSpec#ROOT} down to the path itself.
     */
    @NotNull
    static List<FilePathSpec> getPathChain(@NotNull FilePathSpec path) {
        final List<FilePathSpec> chain = new ArrayList<>();
        for (FilePathSpec p = path; p != null; p = p.getParent()) {
            chain.add(0, p);
        }
        return chain;
    }
}
