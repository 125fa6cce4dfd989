/*
 * Refreshes a repository snapshot by calling its read; any RepoException from the read reaches the
 * caller.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class RepoRefresher {

   private RepoRefresher() {
   }

   public static void refresh(@NotNull RepoSnapshot state) throws RepoException {
      state.read();
   }
}
