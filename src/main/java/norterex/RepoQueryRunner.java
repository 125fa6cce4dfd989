package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs queries on the refs and the commit graph of a repository as they are when the query starts.
 */
public final class RepoQueryRunner {

  @NotNull
  private final Repository3 repository;
  @NotNull
  private final StoreOptions options;

  public RepoQueryRunner(@NotNull Repository3 repository, @NotNull StoreOptions options) {
    this.repository = repository;
    this.options = options;
  }

  public <T> T query(@NotNull Query<T> query) throws RepoException {
    return query.run(new View(repository, options));
  }

  public interface Query<T> {

    T run(@NotNull View view) throws RepoException;
  }

  public interface NodeVisitor {

    /**
     * @return whether the walk goes on
     */
    boolean visit(@NotNull NodeRef node, @NotNull View view);
  }

  public interface ParentVisitor {

    /**
     * @return whether the next parent is visited too
     */
    boolean visit(@NotNull ObjectKey parent);
  }

  public static final class View {

    @NotNull
    private final Repository3 repository;
    @NotNull
    private final StoreOptions options;
    @Nullable
    private Repository4 refRepository;

    private View(@NotNull Repository3 repository, @NotNull StoreOptions options) {
      this.repository = repository;
      this.options = options;
    }

    @Nullable
    public ObjectKey getHeadId() throws RepoException {
      return getRefRepository().getHead();
    }

    /**
     * @return the refs, read when first asked for
     */
    @NotNull
    public Repository4 getRefRepository() throws RepoException {
      if (refRepository == null) {
        refRepository = Repository4.openSimple(repository, options, true);
      }
      return refRepository;
    }

    /**
     * @param required whether a commit the repository lacks fails the query
     * @return the commit, null if the repository lacks it
     */
    @Nullable
    public NodeRef findNode(@NotNull ObjectKey id, boolean required) throws RepoException {
      try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repository.getLayout()); RevWalk walk = new RevWalk(git)) {
        return toNode(walk.parseCommit(JGitRepository.toObjectId(id)));
      }
      catch (MissingObjectException | IncorrectObjectTypeException e) {
        if (required) {
          throw new RepoException("No commit " + id.getName(), e.getMessage());
        }
        return null;
      }
      catch (IOException e) {
        throw new RepoException(e);
      }
    }

    /**
     * Visits the commits reachable from the start commits, each after those that have it as a parent, the newer first.
     */
    public void visit(@NotNull Collection<ObjectKey> starts, @NotNull NodeVisitor visitor) throws RepoException {
      walk(starts, node -> visitor.visit(node, this));
    }

    public void visitParents(@NotNull NodeRef node, @NotNull ParentVisitor visitor) {
      for (ObjectKey parent : node.getParents()) {
        if (!visitor.visit(parent)) {
          return;
        }
      }
    }

    /**
     * @return the parent index of the commits reachable from the refs and HEAD
     */
    @NotNull
    public IntList getParentIndex() throws RepoException {
      final List<NodeRef> nodes = new ArrayList<>();
      walk(null, nodes::add);
      return new IntList(nodes);
    }

    // Walks from the start commits, all refs and HEAD for null; the repository is read by its location, so a query
    // may run after the repository it was made with is released.
    private void walk(@Nullable Collection<ObjectKey> starts, @NotNull Predicate<NodeRef> visitor) throws RepoException {
      try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repository.getLayout()); RevWalk walk = new RevWalk(git)) {
        walk.sort(RevSort.TOPO);
        walk.sort(RevSort.COMMIT_TIME_DESC, true);
        final List<ObjectId> ids = new ArrayList<>();
        if (starts != null) {
          starts.forEach(start -> ids.add(JGitRepository.toObjectId(start)));
        }
        else {
          for (Ref ref : git.getRefDatabase().getRefs()) {
            if (ref.getObjectId() != null) {
              ids.add(ref.getObjectId());
            }
          }
        }
        for (ObjectId start : ids) {
          try {
            walk.markStart(walk.parseCommit(start));
          }
          catch (MissingObjectException | IncorrectObjectTypeException e) {
            // no commit of this repository
          }
        }
        for (RevCommit commit = walk.next(); commit != null; commit = walk.next()) {
          if (!visitor.test(toNode(commit))) {
            return;
          }
        }
      }
      catch (IOException e) {
        throw new RepoException(e);
      }
    }

    @NotNull
    private static NodeRef toNode(@NotNull RevCommit commit) {
      final List<ObjectKey> parents = new ArrayList<>();
      for (RevCommit parent : commit.getParents()) {
        parents.add(ObjectKeyFactory.of(parent));
      }
      return new NodeRef(ObjectKeyFactory.of(commit), parents);
    }
  }
}
