package norterex;

public class OperationCancelledException extends Exception {
  // Object to throw when an operation is cancelled
}
