package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository being opened.
 */
public interface RepoSession {

  @NotNull
  Repository3 getRepository();
}
