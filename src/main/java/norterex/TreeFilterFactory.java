package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

final class TreeFilterFactory {
  private TreeFilterFactory() {
  }

  /**
   * @return a filter that keeps the entries whose objects the repository holds: a submodule's commit (a gitlink) only
   * when the repository has it too
   */
  @NotNull
  static Predicate<TreeEntry> create(@NotNull Repository3 repository) {
    return entry -> {
      if (entry.getMode() != FileMode2.GITLINK) {
        return true;
      }
      try {
        return repository.hasObject(entry.getKey(), ObjectKind.commit);
      }
      catch (LookupException e) {
        return false;
      }
    };
  }
}
