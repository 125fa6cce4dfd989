/*
 * Receives notice that a repository change of some kind happened, optionally recursively; NOOP
 * ignores every notice.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ChangeNotifier {

   ChangeNotifier NOOP = (change, kind, recursive) -> {
   };

   void notifyChanged(@NotNull RepoChange change, @NotNull ChangeKind kind, boolean recursive);
}
