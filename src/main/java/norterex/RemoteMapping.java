/*
 * Opens the repository through JGit and checks the remote's HEAD. When the remote has no HEAD and
 * exactly one ref under refs/remotes/<name>/, it makes HEAD a symbolic link to that ref and prints
 * a message. It then notifies listeners of a repository change.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.jetbrains.annotations.NotNull;

/**
 * Points a remote's HEAD at its only remote-tracking branch when the remote has no HEAD yet.
 */
public final class RemoteMapping {

   private RemoteMapping() {
   }

   public static void mapRemote(@NotNull Remote remote, @NotNull RepositoryLocation location, @NotNull ChangeNotifier changeNotifier, @NotNull Repository repository, @NotNull MessageSink messageSink) throws RepoException {
      final String prefix = Constants.R_REMOTES + remote.getName() + "/";
      try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repository.getLocation())) {
         if (git.exactRef(prefix + Constants.HEAD) != null) {
            return;
         }
         final List<Ref> branches = git.getRefDatabase().getRefsByPrefix(prefix);
         // With zero or several tracking branches no single target exists, so HEAD stays unset.
         if (branches.size() != 1) {
            return;
         }
         final RefUpdate update = git.updateRef(prefix + Constants.HEAD);
         update.link(branches.get(0).getName());
         messageSink.print("Remote HEAD of '" + remote.getName() + "' set to " + Ref2.of(branches.get(0).getName()).getName());
      }
      catch (IOException e) {
         // I/O errors from opening or reading the ref database surface as RepoException naming the
         // remote.
         throw new RepoException("Can't map the HEAD of remote '" + remote.getName() + "'", e);
      }
      // Reached only when HEAD was linked, since both early returns skip it. It runs after the
      // JGit repository has been closed.
      changeNotifier.notifyChanged(new RepoChange(location, FilePathSpec.ROOT), ChangeKind.REPOSITORY_CHANGED, false);
   }
}
