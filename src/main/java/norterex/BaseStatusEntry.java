/*
 * Shared state for status entries: path, directory flag, tracked flag, plus an existence check.
 */
package norterex;

abstract class BaseStatusEntry implements WorkingTreeEntry {

  protected FilePathSpec path;

  protected boolean directory;

  boolean isTracked;

  protected abstract boolean exists();
}
