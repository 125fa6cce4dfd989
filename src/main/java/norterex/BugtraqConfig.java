package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where bugtraq settings are read from: the repository configuration or a .gitbugtraq file.
 */
public interface BugtraqConfig {

  Collection getAll(@NotNull String key) throws BugtraqConfigException;

  @Nullable
  String getValue(@NotNull String section, @Nullable String subsection, @NotNull String key) throws BugtraqConfigException;
}
