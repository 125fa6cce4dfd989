package norterex;

public class NonUniqueKeyException extends RuntimeException {

  public NonUniqueKeyException(String message) {
    super(message);
  }

  public NonUniqueKeyException(String message, String details) {
    // Joins message and details with a newline into a single message.
    super(message + "\n" + details);
  }
}
