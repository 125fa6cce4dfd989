/*
 * A repository exception whose message names the missing object by its key's text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class ConfigException3 extends RepoException {

  public ConfigException3(@NotNull ObjectKey id) {
    super("Missing object " + id);
  }
}
