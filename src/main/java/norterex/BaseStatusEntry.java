package norterex;

abstract class BaseStatusEntry implements WorkingTreeEntry {

  protected FilePathSpec path;

  protected boolean directory;

  protected abstract boolean isDirectory();
}
