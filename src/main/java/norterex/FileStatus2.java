/*
 * A fixed set of file status values, each pairing a display description with a one-character
 * symbol, plus static helpers that build and combine plain sets of them. The private constructor
 * means the constants declared here are the only instances, and since equals is not overridden,
 * sets and comparisons work by identity. The predefined groups are read-only views, while each
 * helper returns a new HashSet the caller may change.
 */
package norterex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class FileStatus2 {
    /**
     * Symbols are not unique: MISSING and ADDED_MISSING share 'X', MODIFIED and CONTENT_MODIFIED
     * share 'M', and both assumed states share 's', so a symbol alone cannot identify a status.
     */
    public static final FileStatus2 MISSING = new FileStatus2("Missing", 'X');
    public static final FileStatus2 UNTRACKED = new FileStatus2("Untracked", '?');
    public static final FileStatus2 MODIFIED = new FileStatus2("Modified", 'M');
    public static final FileStatus2 AS_HEAD = new FileStatus2("As HEAD", 'R');
    public static final FileStatus2 ASSUMED_BUT_MODIFIED = new FileStatus2("Unchanged (Assumed but Modified)", 's');
    /**
     * The description reads StatusScanner.checkAssumeUnchanged once, when this class initializes;
     * later changes to that flag do not alter the text.
     */
    public static final FileStatus2 ASSUMED = new FileStatus2("Unchanged (" + (StatusScanner.checkAssumeUnchanged ? "Assumed and Actually" : "Assumed") + ")", 's');
    public static final FileStatus2 AS_INDEX = new FileStatus2("As Index", '=');
    public static final FileStatus2 DELETED = new FileStatus2("Deleted", 'D');
    public static final FileStatus2 UNCHANGED = new FileStatus2("Unchanged", ' ');
    public static final FileStatus2 IGNORED = new FileStatus2("Ignored", '-');
    public static final FileStatus2 SKIPPED = new FileStatus2("Skipped", '/');
    public static final FileStatus2 SPARSE = new FileStatus2("Sparse (but modified)", 'P');
    public static final FileStatus2 INACCESSIBLE = new FileStatus2("Inaccessible", '!');
    public static final FileStatus2 INTENT_TO_ADD = new FileStatus2("Intent to add", 'a');
    public static final FileStatus2 RENAMED = new FileStatus2("Renamed", 'N');
    public static final FileStatus2 CONTENT_MODIFIED = new FileStatus2("Modified (content)", 'M');
    public static final FileStatus2 ADDED_MISSING = new FileStatus2("Added but missing", 'X');

    public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(
        MISSING, UNTRACKED, MODIFIED, AS_HEAD, ASSUMED_BUT_MODIFIED, ASSUMED, AS_INDEX, DELETED, UNCHANGED, IGNORED, SKIPPED, SPARSE, INACCESSIBLE,
        INTENT_TO_ADD, RENAMED, CONTENT_MODIFIED, ADDED_MISSING
    )));
    public static final Set INDEXED = Collections.unmodifiableSet(new HashSet(Arrays.asList(
        AS_INDEX, DELETED, UNCHANGED, ASSUMED, ASSUMED_BUT_MODIFIED
    )));
    public static final Set ASSUMED_STATES = Collections.unmodifiableSet(new HashSet(Arrays.asList(
        ASSUMED, ASSUMED_BUT_MODIFIED
    )));
    /**
     * Must follow ALL because static fields initialize in textual order; the result holds 16 of
     * the 17 statuses.
     */
    public static final Set ACCESSIBLE = without(ALL, new FileStatus2[]{INACCESSIBLE});
    private final String description;
    private final char symbol;

    /**
     * With no arguments this returns an empty set; repeated statuses collapse to one entry.
     */
    public static Set of(FileStatus2... statuses) {
        HashSet result = new HashSet();
        result.addAll(Arrays.asList(statuses));
        return result;
    }

    public static Set union(Set first, Set second) {
        HashSet result = new HashSet();
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    /**
     * Excluded statuses absent from the input are ignored, e.g. without(ASSUMED_STATES, ASSUMED)
     * yields just ASSUMED_BUT_MODIFIED.
     */
    public static Set without(Set set, FileStatus2... excluded) {
        HashSet result = new HashSet(set);
        result.removeAll(Arrays.asList(excluded));
        return result;
    }

    public static Set difference(Set set, Set excluded) {
        HashSet result = new HashSet(set);
        result.removeAll(excluded);
        return result;
    }

    /**
     * A null status yields false, since HashSet accepts a null lookup and holds no null entry.
     */
    public static boolean isIndexed(@Nullable FileStatus2 status) {
        return INDEXED.contains(status);
    }

    /**
     * CONTENT_MODIFIED returns false here despite sharing MODIFIED's symbol.
     */
    public static boolean isModifiedOrRenamed(@Nullable FileStatus2 status) {
        return status == MODIFIED || status == RENAMED;
    }

    private FileStatus2(String description, char symbol) {
        this.description = description;
        this.symbol = symbol;
    }

    public String toString() {
        return this.description;
    }

    public String getDescription() {
        return this.description;
    }

    public char getSymbol() {
        return this.symbol;
    }
}
