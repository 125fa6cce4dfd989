package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where the commits of a history come from: the ref whose history it is.
 */
public interface CommitSource {

  @NotNull
  Ref2 getRef();
}
