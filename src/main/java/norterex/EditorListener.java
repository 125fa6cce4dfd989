/*
 * A single callback for a change, given the editor control that sent it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface EditorListener {

  void editorChanged(@NotNull EditorControl sender);
}
