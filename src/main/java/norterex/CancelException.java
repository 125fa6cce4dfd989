/*
 * A repository exception for a cancelled operation, either with a fixed message or wrapping a
 * cause.
 */
package norterex;

public class CancelException extends RepoException {

  public CancelException() {
    super("Cancelled");
  }

  public CancelException(Throwable cause) {
    super(cause);
  }
}
