/*
 * Supplies the fixed English labels, hints and error messages shown on the clone wizard's pages;
 * the class holds only static methods.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The texts of the clone wizard's pages.
 */
final class CloneTexts {

  /**
   * Not meant to be created; the texts are reached through the static methods.
   */
  private CloneTexts() {
  }

  @NotNull
  static String getNameLabel() {
    return "Remote Git repository";
  }

  @NotNull
  static String getUrlLabel() {
    return "Local Git repository";
  }

  @NotNull
  static String getProviderLabel() {
    return "URL";
  }

  @NotNull
  static String getProviderError() {
    return "Please enter the URL of the repository to clone.";
  }

  @NotNull
  static String getLocalPathLabel() {
    return "Path";
  }

  @NotNull
  static String getLocalPathHint() {
    return "The directory of a Git repository on this computer.";
  }

  @NotNull
  static String getLocalPathError() {
    return "Please select the directory of a local Git repository.";
  }

  @NotNull
  static String getDirectoryLabel() {
    return "Directory";
  }

  @NotNull
  static String getDirectoryHint() {
    // Tells the user that choosing a directory that is not empty puts the clone in a subdirectory
    // named after the repository.
    return "An empty or new directory; in another one the clone gets a directory named after the repository.";
  }
}
