/*
 * Immutable record of a change from one object id to another, with a comment and a time; either id
 * may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdChange {
    @Nullable
    private final ObjectKey newId;
    @Nullable private final ObjectKey oldId;
    @NotNull private final String comment;
    private final long time;

    public IdChange(@Nullable ObjectKey newId, @Nullable ObjectKey oldId, @NotNull String comment, long time) {
        this.newId = newId;
        this.oldId = oldId;
        this.comment = comment;
        this.time = time;
    }

    /**
     * Renders fields as semicolon-separated key=value pairs with the comment last; a null id
     * prints as "null" through string concatenation.
     */
    public String toString() {
        return "newId=" + this.newId + ";oldId=" + this.oldId + ";time=" + this.time + ";comment=" + this.comment;
    }

    @Nullable
    public ObjectKey getNewId() {
        return this.newId;
    }

    @Nullable
    public ObjectKey getOldId() {
        return this.oldId;
    }

    @NotNull
    public String getComment() {
        return this.comment;
    }

    public long getTime() {
        return this.time;
    }
}
