package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the fetched pull request a commit is the local merge commit of.
 */
final class RefLookup {

  private RefLookup() {
  }

  @Nullable
  static CachedEntry find(@NotNull ObjectKey commit, @NotNull ObjectIndex index) {
    for (Ref2 ref : index.getRefs()) {
      final CachedEntry entry = RemoteEntryLoader.entryOf(ref, index);
      if (entry != null && commit.equals(entry.getObjectKey())) {
        return entry;
      }
    }
    return null;
  }
}
