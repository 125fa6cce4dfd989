/*
 * Moves a detached HEAD back onto a branch at the same commit: it checks out a branch ref already
 * there or, when allowed, creates a branch from a remote ref there, and reports the switch to the
 * message sink.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Puts a repository whose HEAD is detached back on a branch at the same commit.
 */
public final class HeadRepair {

   private HeadRepair() {
   }

   public static void repair(boolean createBranch, @NotNull Repository repository, @NotNull MessageSink messageSink) throws RepoException {
      final RepoSnapshot state = repository.getRepoState();
      final ObjectKey head = state.getHeadIdOrNull();
      // Nothing to do without a HEAD commit, or when HEAD is already on a branch.
      if (head == null || state.getCurrentBranch() != null) {
         return;
      }
      Ref2 tracking = null;
      // The first branch ref at HEAD wins at once; only the first remote ref found is kept as a
      // fallback.
      for (Ref2 ref : state.getRefsAt(head)) {
         if (ref.isBranch()) {
            repository.getCheckout().checkout(ref, null, false, false, false, messageSink, ProgressMonitor.NONE);
            messageSink.print("Switched " + repository.getPath().getFileName() + " to branch '" + ref.getShortName() + "'");
            return;
         }
         if (tracking == null && ref.isRemote(false)) {
            tracking = ref;
         }
      }
      if (createBranch && tracking != null) {
         // The new branch takes the remote ref's short name, so a remote ref "origin/x" would give
         // a branch "x".
         final String name = tracking.getShortName();
         repository.getCheckout().checkout(tracking, name, false, false, false, messageSink, ProgressMonitor.NONE);
         messageSink.print("Created branch '" + name + "' in " + repository.getPath().getFileName());
      }
   }
}
