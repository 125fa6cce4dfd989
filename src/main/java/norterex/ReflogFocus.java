package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The focus of the reflog mode: the commit of the selected reflog entry.
 */
public final class ReflogFocus extends Focus {
  public ReflogFocus(@NotNull ObjectKey commitId, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    super(Set.of(new NodeKey(commitId)), nodesToReveal, revealed);
  }
}
