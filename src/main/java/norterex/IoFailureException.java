/*
 * A RepoException that carries the underlying failure as its cause.
 */
package norterex;

public class IoFailureException extends RepoException {

  public IoFailureException(Throwable cause) {
    super(cause);
  }
}
