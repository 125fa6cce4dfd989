/*
 * An InvalidRepositoryException built from either a message or a cause.
 */
package norterex;

public class LookupException extends InvalidRepositoryException {

  public LookupException(String message) {
    super(message);
  }

  public LookupException(Throwable cause) {
    super(cause);
  }
}
