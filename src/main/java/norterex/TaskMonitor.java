package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gives a task the commit history of the open repository.
 */
public final class TaskMonitor {

  @NotNull
  private final Repository3 repository;
  @NotNull
  private final History history = new History();

  public TaskMonitor(@NotNull Repository3 repository) {
    this.repository = repository;
  }

  @NotNull
  public History getHistory() {
    return history;
  }

  public final class History {

    private History() {
    }

    /**
     * Runs the query with a walker of its own; the commits it reads are kept until the query ends.
     */
    public void runQuery(@NotNull HistoryQuery query) throws RepoException {
      query.run(new HistoryWalker(repository));
    }
  }

  public interface HistoryQuery {

    void run(@NotNull HistoryWalker walker) throws RepoException;
  }
}
