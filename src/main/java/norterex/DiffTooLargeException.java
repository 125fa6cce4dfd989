package norterex;

/**
 * A diff longer than the most that is read.
 */
public class DiffTooLargeException extends Exception {
  public DiffTooLargeException(String message) {
    super(message);
  }
}
