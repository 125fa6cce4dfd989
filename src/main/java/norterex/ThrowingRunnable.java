/*
 * Callback like Action, except run may throw RepoException to its caller.
 */
package norterex;

public interface ThrowingRunnable
{
  void run() throws RepoException;
}
