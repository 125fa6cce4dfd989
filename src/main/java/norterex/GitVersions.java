/*
 * Tells whether a Git run's result reports at least the minimum version 2.20.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitVersions {

   private static final String MINIMUM = "2.20";

   private GitVersions() {
   }

   public static boolean isSupported(@NotNull ProcessRunner git) throws RepoException {
      return ProcessCommand.isAtLeast(git.getResult(), MINIMUM);
   }
}
