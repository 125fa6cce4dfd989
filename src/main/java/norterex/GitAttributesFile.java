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

    public static GitAttributesFile create(@NotNull final Path repoRoot, final boolean followLinks, final boolean ignoreCase) throws IOException {
        return new GitAttributesFile(repoRoot, GitAttributes2.loadFile(repoRoot, followLinks), followLinks, ignoreCase);
    }

    private GitAttributesFile(@NotNull final Path root, @Nullable final GitAttributes fallback, final boolean followLinks, final boolean ignoreCase) {
        super(root, followLinks, ".gitattributes");
        this.indexAttributes = new GitAttributes2(
                new IndexAttributeStack(this, this.nodes, fallback),
                new AttributeFilter(FilePathSpec.EMPTY, FilterMode.NO_FILTER),
                followLinks,
                ignoreCase
        );
        this.treeAttributes = new GitAttributes2(
                new TreeAttributeStack(this, this.nodes, fallback),
                new AttributeFilter(FilePathSpec.EMPTY, FilterMode.NO_FILTER),
                followLinks,
                ignoreCase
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
    public AttributeValue getAttributesFor(final FilePathSpec path) throws IOException {
        return this.treeAttributes.getKind(path);
    }

    public void checkEmpty() {
        Preconditions.checkState(this.nodes.isEmpty());
    }
}
