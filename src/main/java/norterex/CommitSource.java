package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where the commits of a history come from: the ref whose history it is.
 */
public interface CommitSource {

  @NotNull
  Ref2 getRef();

  /**
   * @return the history of HEAD of the repository at the path
   */
  @NotNull
  static CommitSource of(@NotNull RepoPath repository) {
    return repository;
  }
}
