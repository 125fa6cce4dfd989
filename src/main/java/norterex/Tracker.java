package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The modes of a work tree's unstaged and staged sides.
 */
public record Tracker(Config config, @NotNull WorkTree root, @NotNull Mode unstagedMode, @NotNull Mode stagedMode) {
}
