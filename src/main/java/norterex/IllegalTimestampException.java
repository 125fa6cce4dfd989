/*
 * Unchecked exception with the usual empty, message and cause constructors, so methods that throw
 * it need not declare it.
 */
package norterex;

public class IllegalTimestampException extends RuntimeException {

  public IllegalTimestampException() {
  }

  public IllegalTimestampException(String message) {
    super(message);
  }

  public IllegalTimestampException(Throwable cause) {
    super(cause);
  }
}
