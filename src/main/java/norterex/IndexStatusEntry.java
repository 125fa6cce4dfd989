package norterex;

import org.jetbrains.annotations.Nullable;

class IndexStatusEntry extends BaseStatusEntry {

  FileKind objectInfo;

  protected IndexStatusEntry() {
  }

  @Override
  protected boolean isDirectory() {
    return false;
  }

  @Override
  public FileKind getKind() {
    return objectInfo;
  }

  @Override
  public boolean isPhysical() {
    return false;
  }

  @Override
  public long getLength() {
    return -1;
  }

  @Override
  public long getModifiedTime() {
    return -1;
  }

  @Override
  public long getChangeTime() {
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

  @Override
  public AttributeSet getAttributes() {
    throw new IllegalTimestampException();
  }
}
