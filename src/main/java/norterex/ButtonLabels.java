package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The labels of the buttons dialogs share.
 */
public final class ButtonLabels {

  private ButtonLabels() {
  }

  @NotNull
  public static String cancel() {
    // A method rather than inline text, so every dialog shares one wording.
    return "Cancel";
  }
}
