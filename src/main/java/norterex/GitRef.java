/*
 * Named Git ref whose name cannot change; it counts as remote only when the name starts with
 * refs/remotes/.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class GitRef implements RefInfo {

  @NotNull
  private final String name;

  protected GitRef(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  @Override
  public final String getName() {
    return name;
  }

  public boolean isRemote() {
    return name.startsWith("refs/remotes/");
  }
}
