/*
 * Builds, at creation, the list of a submodule table's entries whose status is in a selection, in
 * the table's order.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submodules of a table whose state is one of a selection, or all of them.
 */
public final class SubmoduleList {

   private final List<SubmoduleEntry> entries;

   private SubmoduleList(@NotNull List<SubmoduleEntry> entries) {
      this.entries = entries;
   }

   @NotNull
   public static SubmoduleList of(@NotNull SubmoduleTable table, @Nullable Set<FileStatusFlags> selection) throws RepoException {
      final List<SubmoduleEntry> entries = new ArrayList<>();
      for (SubmoduleEntry entry : table.getEntries()) {
         // A null selection keeps every entry, and an empty one keeps none. A RepoException from
         // asking the table for a status aborts the whole list.
         if (selection == null || selection.contains(table.getStatus(entry))) {
            entries.add(entry);
         }
      }
      return new SubmoduleList(entries);
   }

   @NotNull
   public List<SubmoduleEntry> getEntries() {
      // Returns the held list itself, not a copy.
      return entries;
   }
}
