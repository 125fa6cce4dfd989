package norterex;

/**
 * Lets a query to a server stop when its caller no longer wants the result.
 */
public interface RepoMonitor {
  void checkCancelled() throws CancelException;
}
