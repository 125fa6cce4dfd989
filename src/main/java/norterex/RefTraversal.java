package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefTraversal {

    private RefTraversal() {
    }

    /**
     * Adds the local branches among {@code refs} to {@code branches} and the remote-tracking branches to
     * {@code remoteBranches}.
     */
    static void collect(@Nullable String prefix, @NotNull List<Ref2> branches, @NotNull List<Ref2> remoteBranches, @NotNull List<RefInfo> refs) {
        for (RefInfo info : refs) {
            final Ref2 ref = Ref2.of(info.getName());
            if (ref.isBranch()) {
                branches.add(ref);
            } else if (ref.isRemote(false)) {
                remoteBranches.add(ref);
            }
        }
    }
}
