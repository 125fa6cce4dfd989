/*
 * Collects a repository's submodules at one snapshot: the entries SubmoduleConfig loads, plus a
 * map from path to URL of the SVN externals read from .gitsvnextmodules in the work tree. Both are
 * fixed when of() builds the table. getStatus then compares the commit recorded for an entry in
 * the snapshot with the HEAD of that entry's checkout, which it opens with JGit.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * The submodules of a repository: those of .gitmodules and the SVN externals of .gitsvnextmodules.
 */
public final class SubmoduleTable {

   static final FilePathSpec SVN_EXTERNALS = FilePathSpec.parse(".gitsvnextmodules");

   private final RepoSnapshot state;
   private final List<SubmoduleEntry> entries;
   /**
    * Maps SVN external paths to their url values in the file's order. A url is null where a
    * section names a path but no url.
    */
   private final Map<FilePathSpec, String> externals;

   private SubmoduleTable(@NotNull RepoSnapshot state, @NotNull List<SubmoduleEntry> entries, @NotNull Map<FilePathSpec, String> externals) {
      this.state = state;
      this.entries = entries;
      this.externals = externals;
   }

   @NotNull
   public static SubmoduleTable of(@NotNull RepoSnapshot state) {
      final Repository repository = state.getRepository();
      final Map<FilePathSpec, String> externals = new LinkedHashMap<>();
      final Path file = FilePathSpec.resolve(repository.getPath(), SVN_EXTERNALS);
      // Without the file, the externals map stays empty rather than failing.
      if (Files.isRegularFile(file)) {
         final GitConfig2 config = GitConfig2.open(file, repository.getGlobalConfig());
         config.load();
         // Sections lacking a path are skipped. When two sections name the same path, the later
         // one's url replaces the earlier.
         for (String name : config.getSubsections("submodule")) {
            final String path = config.getString("submodule", name, "path");
            if (path != null) {
               externals.put(FilePathSpec.parse(path), config.getString("submodule", name, "url"));
            }
         }
      }
      return new SubmoduleTable(state, SubmoduleConfig.load(repository, null).getEntries(), externals);
   }

   @NotNull
   List<SubmoduleEntry> getEntries() {
      return entries;
   }

   @NotNull
   Map<FilePathSpec, String> getExternals() {
      return externals;
   }

   @NotNull
   RepositoryLocation getLocation(@NotNull FilePathSpec path) {
      return SubmoduleLocation.of(state.getRepository().getLocation(), path);
   }

   /**
    * Gives MISSING when the snapshot records no commit at the path, and UNCHANGED when there is no
    * checkout. Gives MODIFIED when the checkout's HEAD is unresolved, differs from the recorded
    * commit, or the work tree has uncommitted changes. Otherwise gives UNCHANGED.
    */
   @NotNull
   FileStatusFlags getStatus(@NotNull SubmoduleEntry entry) throws RepoException {
      final ObjectKey registered = state.getSubmoduleId(entry.getPath());
      if (registered == null) {
         return FileStatusFlags.MISSING;
      }
      final RepositoryLocation location = getLocation(entry.getPath());
      if (!location.exists()) {
         return FileStatusFlags.UNCHANGED;
      }
      // The JGit repository is closed on every way out, including the throw.
      try (org.eclipse.jgit.lib.Repository submodule = RepoSnapshot.openJGit(location)) {
         final ObjectId head = submodule.resolve(Constants.HEAD);
         // Ids are compared by their hex names, so only an identical recorded commit and HEAD
         // count as unmoved.
         if (head == null || !head.name().equals(registered.getName())) {
            return FileStatusFlags.MODIFIED;
         }
         return Git.wrap(submodule).status().call().hasUncommittedChanges() ? FileStatusFlags.MODIFIED : FileStatusFlags.UNCHANGED;
      }
      catch (IOException | GitAPIException e) {
         // Both JGit failure types surface as one RepoException that keeps the cause.
         throw new RepoException("Can't read the state of submodule " + entry.getPath(), e);
      }
   }
}
