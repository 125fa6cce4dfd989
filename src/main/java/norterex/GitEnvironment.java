/*
 * Holds the process runner for the Git executable; only code in this package can create it, and
 * anyone can read the runner through the getter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitEnvironment {

   private final ProcessRunner gitExecutable;

   GitEnvironment(@NotNull ProcessRunner gitExecutable) {
      this.gitExecutable = gitExecutable;
   }

   @NotNull
   public ProcessRunner getGitExecutable() {
      return gitExecutable;
   }
}
