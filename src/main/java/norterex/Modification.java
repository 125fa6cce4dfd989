package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a work-tree file differs from its index entry.
 */
public final class Modification {
  private final boolean changed;
  private final boolean contentModified;
  private final boolean eolModified;
  private final boolean fileModeModified;
  private final boolean fileTypeModified;
  private final boolean equalHead;
  private final boolean conflictedOurs;
  private final boolean conflictedTheirs;
  private final boolean inaccessible;

  private Modification(boolean changed, boolean contentModified, boolean eolModified, boolean fileModeModified, boolean fileTypeModified,
                       boolean equalHead, boolean conflictedOurs, boolean conflictedTheirs, boolean inaccessible) {
    this.changed = changed;
    this.contentModified = contentModified;
    this.eolModified = eolModified;
    this.fileModeModified = fileModeModified;
    this.fileTypeModified = fileTypeModified;
    this.equalHead = equalHead;
    this.conflictedOurs = conflictedOurs;
    this.conflictedTheirs = conflictedTheirs;
    this.inaccessible = inaccessible;
  }

  /**
   * @param conflictedOurs   Whether the file equals the "ours" stage of a conflict.
   * @param conflictedTheirs Whether the file equals the "theirs" stage of a conflict.
   */
  @NotNull
  public static Modification create(boolean changed, boolean contentModified, boolean eolModified, boolean fileModeModified,
                                    boolean fileTypeModified, boolean equalHead, boolean conflictedOurs, boolean conflictedTheirs,
                                    boolean inaccessible) {
    return new Modification(changed, contentModified, eolModified, fileModeModified, fileTypeModified, equalHead, conflictedOurs,
                            conflictedTheirs, inaccessible);
  }

  public boolean isInaccessible() {
    return inaccessible;
  }

  public boolean isContentChanged() {
    return contentModified;
  }

  /**
   * @return Whether only the stat data changed, while content and mode are those of the index.
   */
  public boolean isDateOnly() {
    return !changed && !fileModeModified;
  }

  public boolean isPermissionOnly() {
    return fileModeModified && !contentModified && !eolModified && !fileTypeModified;
  }

  public boolean isEolOnly() {
    return eolModified && !contentModified && !fileModeModified && !fileTypeModified;
  }

  /**
   * @return Whether the file is a changed regular file, not a changed type, and equals neither side of a conflict.
   */
  public boolean isSimple() {
    return changed && !fileTypeModified && !inaccessible && !equalHead;
  }

  public boolean matchesOurs() {
    return conflictedOurs;
  }

  public boolean matchesTheirs() {
    return conflictedTheirs;
  }
}
