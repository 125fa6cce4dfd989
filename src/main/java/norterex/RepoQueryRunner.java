package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs queries on the refs of a repository as they are when the query starts.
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
    return query.run(new View(Repository4.openSimple(repository, options, true)));
  }

  public interface Query<T> {

    T run(@NotNull View view) throws RepoException;
  }

  public static final class View {

    @NotNull
    private final Repository4 refRepository;

    private View(@NotNull Repository4 refRepository) {
      this.refRepository = refRepository;
    }

    @Nullable
    public ObjectKey getHeadId() {
      return refRepository.getHead();
    }

    @NotNull
    public Repository4 getRefRepository() {
      return refRepository;
    }
  }
}
