/*
 * Signals that a Git command was aborted and keeps the cause that stopped it.
 */
package norterex;

public class CommandAbortedException extends RepoException {

  public CommandAbortedException(Throwable cause) {
    super("The Git command has been aborted.", cause);
  }
}
