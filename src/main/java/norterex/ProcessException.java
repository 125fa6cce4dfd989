package norterex;

/**
 * Reading or converting a content failed or was stopped.
 */
public class ProcessException extends Exception {

  public ProcessException(String message) {
    super(message);
  }
}
