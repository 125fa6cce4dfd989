/*
 * A LookupException subtype that only passes its message to the superclass constructor.
 */
package norterex;

public class RefException extends LookupException {

  public RefException(String message) {
    super(message);
  }
}
