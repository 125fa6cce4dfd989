package norterex;

/**
 * Creates the repository the view is to show, then shows it.
 */
public interface InitTask {
  void start();
}
