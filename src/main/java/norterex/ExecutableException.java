/*
 * Checked exception that ties a failure message to the editor it concerns, plus a key and a longer
 * details text. All four values are set once in the constructor and read through getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ExecutableException extends Exception {

  private final EditorControl editor;
  private final String key;
  private final String details;

  public ExecutableException(@NotNull EditorControl editor, @NotNull String key, @NotNull String message, @NotNull String details) {
    super(message);
    this.editor = editor;
    this.key = key;
    this.details = details;
  }

  @NotNull
  public EditorControl getEditor() {
    return editor;
  }

  @NotNull
  public String getKey() {
    return key;
  }

  @NotNull
  public String getDetails() {
    return details;
  }
}
