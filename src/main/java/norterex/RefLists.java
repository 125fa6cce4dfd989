/*
 * Turns a list of refs into an insertion-ordered set, dropping duplicates but keeping first-seen
 * order.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RefLists {

    private RefLists() {
    }

    @NotNull
    static Set<Ref2> toSet(@NotNull List<Ref2> refs) {
        return new LinkedHashSet<>(refs);
    }
}
