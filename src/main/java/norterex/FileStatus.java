/*
 * A fixed set of seven status constants, all built in the static block, each with a display label,
 * a one-character code and an ordinal. The static helpers classify a possibly null status.
 */
package norterex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class FileStatus
{
    public static final FileStatus CONFLICTED;
    public static final FileStatus REMOVED;
    public static final FileStatus ADDED;
    public static final FileStatus INTENT_TO_ADD;
    public static final FileStatus MODIFIED;
    public static final FileStatus UNCHANGED;
    public static final FileStatus RENAMED;
    /**
     * Incremented by each construction, and the private constructor runs only in the static block,
     * so ordinals follow creation order: CONFLICTED 0 through RENAMED 6.
     */
    private static int nextOrdinal;
    private final String label;
    private final char code;
    private final int ordinalValue;

    public static boolean isVisible(@Nullable final FileStatus status) {
        // Null, UNCHANGED and INTENT_TO_ADD are hidden; CONFLICTED, REMOVED, ADDED, MODIFIED and
        // RENAMED are visible.
        return status != null && status != FileStatus.UNCHANGED && status != FileStatus.INTENT_TO_ADD;
    }

    public static Set setOf(final FileStatus... statuses) {
        // Duplicates collapse, so setOf(ADDED, ADDED) has one element.
        return new HashSet(Arrays.asList(statuses));
    }

    public static boolean isChange(@Nullable final FileStatus status) {
        // Only these three count; RENAMED, CONFLICTED and null give false.
        return status == FileStatus.MODIFIED || status == FileStatus.ADDED || status == FileStatus.REMOVED;
    }

    private FileStatus(final String label, final char code) {
        this.label = label;
        this.code = code;
        this.ordinalValue = FileStatus.nextOrdinal++;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }

    public char getCode() {
        return this.code;
    }

    public int getOrdinalValue() {
        return this.ordinalValue;
    }

    static {
        CONFLICTED = new FileStatus("Conflicted", 'C');
        REMOVED = new FileStatus("Removed", 'R');
        ADDED = new FileStatus("Added", 'A');
        INTENT_TO_ADD = new FileStatus("Intent to add", 'a');
        MODIFIED = new FileStatus("Modified", 'M');
        // UNCHANGED uses a space as its code.
        UNCHANGED = new FileStatus("Unchanged", ' ');
        RENAMED = new FileStatus("Renamed", 'N');
    }
}
