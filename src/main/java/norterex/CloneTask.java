package norterex;

/**
 * Clones the repository the view is to show, then shows it.
 */
public interface CloneTask {
  void start();
}
