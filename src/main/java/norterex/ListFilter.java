/*
 * Holds the set of file status flags a file list should show. CHANGED names the usual changed
 * states, so, for example, a file with none of those flags is left out.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which states of files and submodules a repository's file list shows.
 */
public final class ListFilter {

   static final ListFilter CHANGED = new ListFilter(FileStatusFlags.setOf(FileStatusFlags.MODIFIED, FileStatusFlags.CONFLICTED, FileStatusFlags.RENAMED, FileStatusFlags.COPIED,
                                                                          FileStatusFlags.TYPE_CHANGED, FileStatusFlags.MISSING, FileStatusFlags.ADDED));

   /**
    * Stored and returned as given, so changes made through the returned set show in this filter.
    */
   private final Set<FileStatusFlags> selection;

   ListFilter(@NotNull Set<FileStatusFlags> selection) {
      this.selection = selection;
   }

   @NotNull
   public Set<FileStatusFlags> getSelection() {
      return selection;
   }
}
