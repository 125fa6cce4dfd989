package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What tells GitLab accounts apart: the server, by its host and the path it is installed under.
 */
public interface GitLabDescriptor extends RemoteDescriptor {

  @NotNull
  String getPath();

  @Nullable
  String getHost();
}
