/*
 * Pairs an attribute file location with two lazy loaders over the same file, one restricted by the
 * index view's filter and one by the tree view's, so each parses on first use.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class AttributesNode extends AttributeSource
{
    final LazyAttributesLoader indexLoader;
    final LazyAttributesLoader treeLoader;

    protected AttributesNode(@NotNull final Path path, @NotNull final FilePathSpec attributeId, final boolean submodule, @NotNull final GitAttributes2 indexAttributes, @NotNull final GitAttributes2 treeAttributes) {
        super(path, attributeId, submodule);
        this.indexLoader = new LazyAttributesLoader(path, submodule, indexAttributes.moveNext());
        this.treeLoader = new LazyAttributesLoader(path, submodule, treeAttributes.getCheckCollector());
    }
}
