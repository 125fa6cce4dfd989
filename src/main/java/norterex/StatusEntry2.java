/*
 * Immutable status record for one path: status type, index-side and tree-side object ids, node
 * kind, conflict info, submodule and resolved flags, modification time and size. The constructor
 * enforces that at least one id is present and that the pair is canonical, and getPreferredId
 * relies on that to never return null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusEntry2
{
    @NotNull
    private final FileStatus type;
    @Nullable
    private final ObjectKey indexId;
    /**
     * IndexScanner fills this from the entry's theirs object id.
     */
    @Nullable
    private final ObjectKey treeId;
    @Nullable
    private final NodeKind nodeKind;
    @Nullable
    private final ConflictKind conflictInfo;
    private final boolean isSubmodule;
    private final boolean isResolved;
    private final long modifiedTime;
    private final long size;

    public StatusEntry2(@NotNull final FileStatus type, @Nullable final ObjectKey indexId, @Nullable final ObjectKey treeId, @Nullable final FileMode2 nodeKind, @Nullable final ConflictKind conflictInfo, final boolean isSubmodule, final boolean resolved, final long mtime, final long size) {
        // Both ids null throws IllegalArgumentException with this message.
        Preconditions.checkArgument(indexId != null || treeId != null, "indexId != null || treeId != null");
        Preconditions.checkArgument(ObjectKeyFactory.isCanonical(indexId, treeId), "!canonical");
        this.type = type;
        this.indexId = indexId;
        this.treeId = treeId;
        // A null file mode leaves nodeKind null.
        this.nodeKind = ((nodeKind != null) ? NodeKind.of(nodeKind) : null);
        this.conflictInfo = conflictInfo;
        this.isSubmodule = isSubmodule;
        this.isResolved = resolved;
        this.modifiedTime = mtime;
        this.size = size;
    }

    @Override
    public String toString() {
        // Conflict info, flags, time and size are left out of this text.
        return "type=" + this.type + " indexId=" + this.indexId + " treeId=" + this.treeId + " nodeKind=" + this.nodeKind;
    }

    @NotNull
    public FileStatus getType() {
        return this.type;
    }

    @Nullable
    public NodeKind getNodeKind() {
        return this.nodeKind;
    }

    @Nullable
    public ConflictKind getConflictInfo() {
        return this.conflictInfo;
    }

    @NotNull
    public ObjectKey getPreferredId(final boolean staged) {
        // staged prefers the index id, otherwise the tree id. With indexId null and treeId T, both
        // choices return T; the constructor check guarantees one side exists.
        if (staged) {
            return (this.indexId != null) ? this.indexId : this.treeId;
        }
        return (this.treeId != null) ? this.treeId : this.indexId;
    }

    public boolean isSubmodule() {
        return this.isSubmodule;
    }

    public boolean isResolved() {
        return this.isResolved;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public long getSize() {
        return this.size;
    }
}
