package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The directory for which the .gitattributes files along its chain of parents were loaded.
 */
public final class AttributeRoot {
    @NotNull
    private final FilePathSpec baseDir;
    @NotNull
    private final AttributeSources sources;

    public AttributeRoot(@NotNull FilePathSpec baseDir, @NotNull AttributeSources sources) {
        this.baseDir = baseDir;
        this.sources = sources;
    }

    /**
     * Whether the loaded files cover {@code path}: the directory holding it lies on the base directory's chain.
     */
    public static boolean resolve(@NotNull AttributeRoot root, @NotNull FilePathSpec path, boolean isDirectory) {
        if (root.sources == AttributeSources.NO_FILTER) {
            return true;
        }
        final FilePathSpec dir = path.getParent();
        return dir != null && dir.contains(root.baseDir);
    }
}
