package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The focus of the reflog mode: the commit of the selected reflog entry.
 */
public final class ReflogFocus extends Focus {
  @NotNull private final ObjectKey commitId;

  public ReflogFocus(@NotNull ObjectKey commitId, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    super(Set.of(new NodeKey(commitId)), nodesToReveal, revealed);
    this.commitId = commitId;
  }

  @NotNull
  @Override
  protected Focus withNodesToReveal(@NotNull Set<NodeKey> nodesToReveal) {
    return new ReflogFocus(commitId, nodesToReveal, false);
  }
}
