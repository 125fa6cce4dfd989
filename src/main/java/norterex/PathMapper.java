package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Maps the identity of a commit's author or committer to the one to show.
 */
public interface PathMapper {

  @NotNull
  CommitMeta map(@NotNull CommitMeta commitMeta);
}
