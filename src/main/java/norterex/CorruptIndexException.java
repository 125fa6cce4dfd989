/*
 * A repository exception with a message and details, both passed unchanged to RepoException.
 */
package norterex;

public class CorruptIndexException extends RepoException {

  public CorruptIndexException(String message, String details) {
    super(message, details);
  }
}
