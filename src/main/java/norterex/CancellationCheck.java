package norterex;

public interface CancellationCheck {
  CancellationCheck NONE = () -> {
    // No cancellation by default
  };

  void checkCancelled()
          throws OperationCancelledException;
}
