/*
 * Tells a running git command whether to stop; NONE never does.
 */
package norterex;

public interface ProgressMonitor2 {

  ProgressMonitor2 NONE = () -> false;

  boolean isCancelled();
}
