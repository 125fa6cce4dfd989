/*
 * Quotes a repository path in single quotes for messages, showing the empty root path as '.'.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class PathFormat {

   private PathFormat() {
   }

   @NotNull
   public static String format(@NotNull FilePathSpec path) {
      return path.isEmpty() ? "'.'" : "'" + path.getPath() + "'";
   }
}
