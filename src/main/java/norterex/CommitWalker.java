package norterex;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Walks trees of a repository and their entries, reading them through the repository's {@link Storage}.
 */
final class CommitWalker {
  @NotNull private final Storage storage;
  @NotNull private final Predicate<TreeEntry> filter;
  private Supplier<Repository3> repository;

  CommitWalker(@NotNull Storage storage, @NotNull Predicate<TreeEntry> filter) {
    this.storage = storage;
    this.filter = filter;
  }

  void init(@NotNull Set<Ref2> refs, @NotNull Supplier<Repository3> repository, @NotNull TraversalOptions options) {
    this.repository = repository;
  }

  /**
   * Visits the trees of the ids in turn until the visitor returns false.
   */
  void walk(@NotNull Collection<ObjectKey> ids, @NotNull Visitor visitor) throws RepoException {
    for (ObjectKey id : ids) {
      if (!visitor.visit(new TreeEntry(id, "", FileMode2.TREE), this)) {
        return;
      }
    }
  }

  /**
   * Visits the entries of the tree the filter keeps until the visitor returns false.
   */
  void forEach(@NotNull TreeEntry tree, @NotNull EntryVisitor visitor) throws RepoException {
    for (TreeEntry entry : storage.getEntries(tree.getKey(), repository.get())) {
      if (filter.test(entry) && !visitor.visit(entry, entry.getName(), entry.getMode())) {
        return;
      }
    }
  }

  interface Visitor {
    boolean visit(@NotNull TreeEntry tree, @NotNull CommitWalker walker) throws RepoException;
  }

  interface EntryVisitor {
    boolean visit(@NotNull TreeEntry entry, @NotNull String name, @NotNull FileMode2 mode);
  }
}
