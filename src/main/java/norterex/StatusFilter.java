package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of files a work-tree status shows beside the changed ones.
 */
final class StatusFilter {
  @NotNull private final Set<StatusKind> kinds;

  StatusFilter(@NotNull StatusKind... kinds) {
    this.kinds = Set.of(kinds);
  }

  boolean shows(@NotNull StatusKind kind) {
    return kinds.contains(kind);
  }
}
