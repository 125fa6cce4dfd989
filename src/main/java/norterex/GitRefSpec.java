/*
 * Immutable refspec built through of and rendered by toArg as source:destination, with a leading
 * plus when forced; for example of("a", "b", true) gives "+a:b".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitRefSpec {

  private final String source;
  private final String destination;
  private final boolean force;

  private GitRefSpec(@NotNull String source, @NotNull String destination, boolean force) {
    this.source = source;
    this.destination = destination;
    this.force = force;
  }

  @NotNull
  public static GitRefSpec of(@NotNull String source, @NotNull String destination, boolean force) {
    return new GitRefSpec(source, destination, force);
  }

  @NotNull
  public String toArg() {
    return (force ? "+" : "") + source + ":" + destination;
  }
}
