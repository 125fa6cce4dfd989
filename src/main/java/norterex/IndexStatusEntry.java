/*
 * Status entry for a file known only from the index: not physical, size and times reported as -1,
 * origin "index", file kind taken from objectInfo.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class IndexStatusEntry extends BaseStatusEntry {

  FileKind objectInfo;

  protected IndexStatusEntry() {
  }

  @Override
  protected boolean exists() {
    return false;
  }

  @Override
  public FileKind getFileKind() {
    return objectInfo;
  }

  @Override
  public boolean isPhysical() {
    return false;
  }

  @Override
  public long getSize() {
    return -1;
  }

  @Override
  public long getModifiedNanos() {
    return -1;
  }

  @Override
  public long getCtime() {
    return -1;
  }

  @Override
  public String getOrigin() {
    return "index";
  }

  @Override
  @Nullable
  public String getDetail() {
    return null;
  }

  /**
   * Index-only entries carry no attributes, so this always throws.
   */
  @Override
  public AttributeSet getAttributes() {
    throw new IllegalTimestampException();
  }
}
