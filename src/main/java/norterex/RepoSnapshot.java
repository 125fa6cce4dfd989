/*
 * Reads HEAD, the current branch, all refs and the submodule commits recorded in the index through
 * JGit. The constructor reads once, and read() reads again. The getters serve what was read last.
 * containsId() is the only method that reads the repository anew on every call.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HEAD, the refs and the submodule commits in the index of a repository, as read last.
 */
public final class RepoSnapshot {

   private final Repository repository;
   private ObjectKey headId;
   private Ref2 currentBranch;
   private Map<String, ObjectKey> refs = Map.of();
   private Map<FilePathSpec, ObjectKey> submoduleIds = Map.of();

   RepoSnapshot(@NotNull Repository repository) throws RepoException {
      this.repository = repository;
      read();
   }

   @NotNull
   static org.eclipse.jgit.lib.Repository openJGit(@NotNull RepositoryLocation location) throws IOException {
      // Setting both the git directory and the common directory lets a linked work tree see the
      // shared refs and objects. A work tree is set only when the location has one.
      final FileRepositoryBuilder builder = new FileRepositoryBuilder().setGitDir(location.getGitDir().toFile()).setGitCommonDir(location.getCommonGitDir().toFile());
      if (location.getWorkTreeDir() != null) {
         builder.setWorkTree(location.getWorkTreeDir().toFile());
      }
      // If no repository exists at the location, build() fails with an IOException. read() turns
      // that into a RepoException.
      return builder.setMustExist(true).build();
   }

   void read() throws RepoException {
      // A TreeMap keeps the refs sorted by name, so getRefsAt returns refs in name order.
      final Map<String, ObjectKey> newRefs = new TreeMap<>();
      final Map<FilePathSpec, ObjectKey> newSubmoduleIds = new HashMap<>();
      try (org.eclipse.jgit.lib.Repository git = openJGit(repository.getLocation())) {
         final Ref head = git.exactRef(Constants.HEAD);
         // A missing or unborn HEAD leaves headId null.
         final ObjectId id = head != null ? head.getObjectId() : null;
         headId = id != null ? ObjectKeyFactory.of(id) : null;
         // Only a symbolic HEAD names a current branch; a detached HEAD gives null.
         currentBranch = head != null && head.isSymbolic() ? Ref2.of(head.getTarget().getName()) : null;
         for (Ref ref : git.getRefDatabase().getRefs()) {
            // Refs without an object id are skipped.
            if (ref.getObjectId() != null) {
               newRefs.put(ref.getName(), ObjectKeyFactory.of(ref.getObjectId()));
            }
         }
         // A bare repository has no index, so its submodule map stays empty.
         if (!git.isBare()) {
            final DirCache index = git.readDirCache();
            for (int i = 0; i < index.getEntryCount(); i++) {
               final DirCacheEntry entry = index.getEntry(i);
               // Only stage-0 gitlinks count, so a submodule in conflict during a merge is left
               // out.
               if (entry.getFileMode() == FileMode.GITLINK && entry.getStage() == DirCacheEntry.STAGE_0) {
                  newSubmoduleIds.put(FilePathSpec.parse(entry.getPathString()), ObjectKeyFactory.of(entry.getObjectId()));
               }
            }
         }
      }
      catch (IOException e) {
         throw new RepoException("Can't read the state of repository " + repository.getPath(), e);
      }
      // The refs and submodules are replaced only after the whole read succeeds. If the read
      // fails, they keep their previous values, but headId and currentBranch may already hold the
      // new ones.
      refs = newRefs;
      submoduleIds = newSubmoduleIds;
   }

   @NotNull
   Repository getRepository() {
      return repository;
   }

   @Nullable
   public ObjectKey getSubmoduleId(@NotNull FilePathSpec path) {
      return submoduleIds.get(path);
   }

   @Nullable
   public ObjectKey getHeadIdOrNull() {
      return headId;
   }

   @NotNull
   public ObjectKey getHeadId() throws RepoException {
      if (headId == null) {
         throw new RepoException("HEAD of " + repository.getPath() + " does not point to a commit");
      }
      return headId;
   }

   @Nullable
   public Ref2 getCurrentBranch() {
      return currentBranch;
   }

   public boolean containsId(@NotNull ObjectKey id) throws RepoException {
      try (org.eclipse.jgit.lib.Repository git = openJGit(repository.getLocation())) {
         // This query goes to the object database on every call and does not use the snapshot.
         return git.getObjectDatabase().has(ObjectId.fromString(id.getName()));
      }
      catch (IOException e) {
         throw new RepoException("Can't read the objects of repository " + repository.getPath(), e);
      }
   }

   @NotNull
   List<Ref2> getRefsAt(@NotNull ObjectKey id) {
      final List<Ref2> result = new ArrayList<>();
      // Scans every ref, so the cost grows with the number of refs.
      refs.forEach((name, target) -> {
         if (target.equals(id)) {
            result.add(Ref2.of(name));
         }
      });
      return result;
   }

   @Nullable
   public ObjectKey resolveRef(@NotNull Ref2 ref) {
      // The keys are JGit's full ref names, so the lookup uses the full name, such as
      // refs/heads/main.
      return refs.get(ref.getFullName());
   }

   @NotNull
   public ObjectKey resolveBranchId(@NotNull Ref2 branch) throws RepoException {
      // Fails for any ref that is missing from the snapshot, not only for branches.
      final ObjectKey id = resolveRef(branch);
      if (id == null) {
         throw new RepoException("Branch '" + branch.getShortName() + "' does not exist");
      }
      return id;
   }
}
