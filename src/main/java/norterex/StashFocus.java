package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The focus of the stashes mode: the selected stash's commit.
 */
public final class StashFocus extends Focus {
  @NotNull private final ObjectKey commitId;

  public StashFocus(@NotNull ObjectKey commitId, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    super(Set.of(new NodeKey(commitId)), nodesToReveal, revealed);
    this.commitId = commitId;
  }

  @NotNull
  @Override
  protected Focus withNodesToReveal(@NotNull Set<NodeKey> nodesToReveal) {
    return new StashFocus(commitId, nodesToReveal, false);
  }
}
