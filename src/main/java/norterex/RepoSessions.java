/*
 * Shares one repository object per path among callers and counts how many of them hold it. open()
 * creates the object on the first request for a path and adds one user; close() subtracts one
 * user.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class RepoSessions {

   private final Repository root;
   private final Map<Path, Repository> open = new HashMap<>();
   private final Map<Repository, Integer> users = new HashMap<>();

   private RepoSessions(@NotNull Repository root) {
      this.root = root;
   }

   @NotNull
   public static RepoSessions of(@NotNull Repository repository) {
      return new RepoSessions(repository);
   }

   @NotNull
   public synchronized Repository open(@NotNull RepositoryLocation location) {
      final Repository repository = open.computeIfAbsent(location.getPath(), root::at);
      users.merge(repository, 1, Integer::sum);
      return repository;
   }

   public synchronized void close(@NotNull Repository repository) {
      // A count of 1 maps to null, which drops the entry. A repository that is not counted also
      // yields null, so it is removed from the path map too. After two opens and two closes, the
      // next open builds a new object.
      final Integer count = users.computeIfPresent(repository, (r, n) -> n > 1 ? n - 1 : null);
      if (count == null) {
         open.values().remove(repository);
      }
   }

   @NotNull
   public GitEnvironment getEnvironment() {
      return new GitEnvironment(root.getRunner());
   }
}
