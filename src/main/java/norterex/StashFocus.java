package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The focus of the stashes mode: the selected stash's commit.
 */
public final class StashFocus extends Focus {
  public StashFocus(@NotNull ObjectKey commitId, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    super(Set.of(new NodeKey(commitId)), nodesToReveal, revealed);
  }
}
