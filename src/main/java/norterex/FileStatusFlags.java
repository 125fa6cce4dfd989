/*
 * Lists the states a file can have, and setOf builds a mutable EnumSet of chosen ones; List.of
 * rejects a null flag with NullPointerException.
 */
package norterex;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum FileStatusFlags {
   UNCHANGED,
   MODIFIED,
   CONFLICTED,
   RENAMED,
   COPIED,
   TYPE_CHANGED,
   MISSING,
   ADDED;

   @NotNull
   public static Set<FileStatusFlags> setOf(@NotNull FileStatusFlags... flags) {
      final Set<FileStatusFlags> result = EnumSet.noneOf(FileStatusFlags.class);
      result.addAll(List.of(flags));
      return result;
   }
}
