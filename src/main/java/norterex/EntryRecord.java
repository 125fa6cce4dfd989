/*
 * Holder pairing a file path with its object hash and file mode; the fields are final and exposed
 * only through getters.
 */
package norterex;

public class EntryRecord
{
  private final FilePathSpec path;
  private final ObjectKey hash;
  private final FileMode2 mode;

  public EntryRecord(FilePathSpec path, ObjectKey hash, FileMode2 mode) {
    this.path = path;
    this.hash = hash;
    this.mode = mode;
  }

  public FilePathSpec getPath() {
    return path;
  }

  public ObjectKey getHash() {
    return hash;
  }

  public FileMode2 getMode() {
    return mode;
  }
}
