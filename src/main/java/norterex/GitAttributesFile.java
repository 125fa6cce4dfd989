/*
 * Tracks .gitattributes files during a repository walk. Each pushed directory gets an
 * AttributesNode, and the one node list backs two GitAttributes2 views: one reads each node
 * through its index loader, the other through its tree loader. The repository-level file loaded in
 * create serves as the root fallback for both. getTextAndFilterAndIdent answers from the index
 * view, and getAttributesFor from the tree view.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitAttributesFile extends AttributeFileStack implements AttributeLoader
{
    @NotNull
    private final GitAttributes2 indexAttributes;
    @NotNull
    private final GitAttributes2 treeAttributes;

    public static GitAttributesFile create(@NotNull final Path repoRoot, final boolean ignoreCase, final boolean lockingSupported) throws IOException {
        // The fallback is loaded once here and may be null; in that case neither stack exposes a
        // root fallback entry.
        return new GitAttributesFile(repoRoot, GitAttributes2.loadFile(repoRoot, ignoreCase), ignoreCase, lockingSupported);
    }

    private GitAttributesFile(@NotNull final Path root, @Nullable final GitAttributes fallback, final boolean ignoreCase, final boolean lockingSupported) {
        super(root, ignoreCase, ".gitattributes");
        // Both views receive this.nodes itself, not a copy, so they reflect later pushes and pops.
        this.indexAttributes = new GitAttributes2(
                new IndexAttributeStack(this, this.nodes, fallback),
                new AttributeRoot(FilePathSpec.ROOT, AttributeSources.NO_FILTER),
                ignoreCase,
                lockingSupported
        );
        this.treeAttributes = new GitAttributes2(
                new TreeAttributeStack(this, this.nodes, fallback),
                new AttributeRoot(FilePathSpec.ROOT, AttributeSources.NO_FILTER),
                ignoreCase,
                lockingSupported
        );
    }

    @Override
    public ConfigData getTextAndFilterAndIdent(final FilePathSpec path) throws IOException {
        return this.indexAttributes.getAttributes(path);
    }

    @Override
    protected AttributesNode createSource(@NotNull final Path resolve, @NotNull final FilePathSpec attributeId, final boolean followLinks) {
        return new AttributesNode(resolve, attributeId, followLinks, this.indexAttributes, this.treeAttributes);
    }

    @Nullable
    public LfsStatus getAttributesFor(final FilePathSpec path) throws IOException {
        return this.treeAttributes.getKind(path);
    }

    public void checkEmpty() {
        // Throws unless every node added by push has been popped again.
        Preconditions.checkState(this.nodes.isEmpty());
    }
}
