package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The texts of the Add or Create Repository dialog.
 */
final class RepositoryDialogs {

  private RepositoryDialogs() {
  }

  /**
   * @return the title of the dialog and of its messages
   */
  @NotNull
  static String getDialogId() {
    return "Add or Create Repository";
  }

  /**
   * @return the title of the directory dialog
   */
  @NotNull
  static String getTitle() {
    return "Select Repository Directory";
  }

  @NotNull
  static String getLabel() {
    return "Path";
  }
}
