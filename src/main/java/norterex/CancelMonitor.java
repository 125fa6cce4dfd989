package norterex;

/**
 * Lets a long-running read stop when its caller cancels.
 */
public interface CancelMonitor {
  CancelMonitor NONE = () -> {
  };

  void checkCancelled();
}
