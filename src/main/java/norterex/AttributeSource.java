/*
 * Holds one attribute file's resolved path on disk together with the directory spec it was pushed
 * for.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class AttributeSource
{
    @NotNull
    private final Path path;
    /**
     * AttributeFileStack.pop compares this spec against the path being popped.
     */
    protected final FilePathSpec attributeId;
    protected final boolean submodule;

    protected AttributeSource(@NotNull final Path path, @NotNull final FilePathSpec attributeId, final boolean submodule) {
        this.path = path;
        this.attributeId = attributeId;
        this.submodule = submodule;
    }

    @NotNull
    public final Path getPath() {
        return this.path;
    }

    @NotNull
    public final FilePathSpec getAttributeId() {
        return this.attributeId;
    }
}
