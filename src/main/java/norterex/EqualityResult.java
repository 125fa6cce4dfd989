/*
 * Classifies a modification by whether it matches our side, their side, or neither.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum EqualityResult
{
    equalsOurs,
    equalsTheirs,
    unequal;

    @NotNull
    public static EqualityResult fromComparison(@NotNull final Modification change) {
        // Ours is checked first, so a change matching both sides reports equalsOurs.
        if (change.matchesOurs()) {
            return EqualityResult.equalsOurs;
        }
        if (change.matchesTheirs()) {
            return EqualityResult.equalsTheirs;
        }
        return EqualityResult.unequal;
    }
}
