/*
 * A RepoException subtype built from either a message or a cause.
 */
package norterex;

public class InvalidRepositoryException extends RepoException {

  public InvalidRepositoryException(String message) {
    super(message);
  }

  public InvalidRepositoryException(Throwable cause) {
    super(cause);
  }
}
