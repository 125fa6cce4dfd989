/*
 * Coarser set of in-progress repository operations derived from JGit's RepositoryState. Its
 * helpers group the rebase, cherry-pick and revert variants so callers can test a family with one
 * call.
 */
package norterex;

import org.eclipse.jgit.lib.RepositoryState;
import org.jetbrains.annotations.Nullable;

public enum RepoState {
    BISECTING,
    CHERRY_PICKING,
    CHERRY_PICKING_COMMITTED,
    MERGING,
    REBASING_REBASING,
    REBASING_MERGE,
    REBASING_INTERACTIVE,
    REVERTING,
    REVERTING_COMMITTED;

    /**
     * The group helpers accept null and return false for it, so a null result from
     * fromRepositoryState is treated as no operation.
     */
    public static boolean isRebasing(@Nullable RepoState s) {
        return s == REBASING_INTERACTIVE || s == REBASING_MERGE || s == REBASING_REBASING;
    }

    public static boolean isCherryPicking(@Nullable RepoState s) {
        return s == CHERRY_PICKING || s == CHERRY_PICKING_COMMITTED;
    }

    public static boolean isReverting(@Nullable RepoState s) {
        return s == REVERTING || s == REVERTING_COMMITTED;
    }

    /**
     * Resolved variants fold into their base state and plain REBASING becomes REBASING_REBASING,
     * e.g. MERGING_RESOLVED gives MERGING. States with no case here give null. This mapping never
     * yields CHERRY_PICKING_COMMITTED or REVERTING_COMMITTED, and a null argument makes the switch
     * throw NullPointerException.
     */
    @Nullable
    static RepoState fromRepositoryState(RepositoryState s) {
        switch (s) {
            case BISECTING:
                return BISECTING;
            case CHERRY_PICKING:
            case CHERRY_PICKING_RESOLVED:
                return CHERRY_PICKING;
            case MERGING:
            case MERGING_RESOLVED:
                return MERGING;
            case REBASING:
            case REBASING_REBASING:
                return REBASING_REBASING;
            case REBASING_INTERACTIVE:
                return REBASING_INTERACTIVE;
            case REBASING_MERGE:
                return REBASING_MERGE;
            case REVERTING:
            case REVERTING_RESOLVED:
                return REVERTING;
            default:
                return null;
        }
    }
}
