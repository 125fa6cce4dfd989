package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SVN external of a repository: where it lies, where it comes from and whether it is checked out.
 */
public final class SubmoduleStatus {

   private final FilePathSpec path;
   private final RemoteUrl url;
   private final boolean present;
   private final StatusCode state;

   SubmoduleStatus(@NotNull FilePathSpec path, @Nullable RemoteUrl url, boolean present, @NotNull StatusCode state) {
      this.path = path;
      this.url = url;
      this.present = present;
      this.state = state;
   }

   @NotNull
   public FilePathSpec getPath() {
      return path;
   }

   @Nullable
   RemoteUrl getUrl() {
      return url;
   }

   public boolean isPresent() {
      return present;
   }

   @NotNull
   public StatusCode getState() {
      return state;
   }
}
