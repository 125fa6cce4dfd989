package norterex;

/**
 * Which part of the work-tree mode has the focus: its files or the commit message.
 */
final class WorkTreeState {
  private boolean filesFocused = true;

  void setFilesFocused() {
    filesFocused = true;
  }

  void setCommitFocused() {
    filesFocused = false;
  }

  boolean isFilesFocused() {
    return filesFocused;
  }
}
