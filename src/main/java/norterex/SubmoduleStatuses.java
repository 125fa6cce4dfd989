/*
 * Builds the state of each external in a SubmoduleTable: whether its checkout exists and, if so,
 * whether the url in its git config matches the table's. Lookups by path scan the list in order
 * and return the first match.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SVN externals of a repository and their states.
 */
public final class SubmoduleStatuses {

   private final List<SubmoduleStatus> entries;

   private SubmoduleStatuses(@NotNull List<SubmoduleStatus> entries) {
      this.entries = entries;
   }

   @NotNull
   public static SubmoduleStatuses of(@NotNull SubmoduleTable table, boolean checkUrls, @NotNull StoreOptions options) {
      final List<SubmoduleStatus> entries = new ArrayList<>();
      for (Map.Entry<FilePathSpec, String> external : table.getExternals().entrySet()) {
         final RemoteUrl url = external.getValue() != null ? RemoteUrl.parse(external.getValue()) : null;
         final RepositoryLocation location = table.getLocation(external.getKey());
         StatusCode state = StatusCode.NOT_INITIALIZED;
         if (location.exists()) {
            // Reads svn-remote.svn.url from the checkout's common git dir, using the access mode
            // of the store options.
            final String actualUrl = GitConfig2.openRepo(location.getCommonGitDir(), options.getAccessMode()).getString("svn-remote", "svn", "url");
            // A mismatch requires checkUrls and a table url; otherwise an existing checkout counts
            // as INITIALIZED and a missing one stays NOT_INITIALIZED. The table url is compared in
            // its format(false) form.
            state = checkUrls && url != null && !url.format(false).equals(actualUrl) ? StatusCode.URL_MISMATCH : StatusCode.INITIALIZED;
         }
         entries.add(new SubmoduleStatus(external.getKey(), url, location.exists(), state));
      }
      return new SubmoduleStatuses(entries);
   }

   @NotNull
   public List<SubmoduleStatus> getEntries() {
      return entries;
   }

   @Nullable
   public SubmoduleStatus getStatus(@NotNull FilePathSpec path) {
      for (SubmoduleStatus entry : entries) {
         if (entry.getPath().equals(path)) {
            return entry;
         }
      }
      return null;
   }

   @Nullable
   public RemoteUrl getUrl(@NotNull FilePathSpec path) {
      final SubmoduleStatus status = getStatus(path);
      return status != null ? status.getUrl() : null;
   }
}
