/*
 * Validates one editor by throwing ValidationException with the message to show.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface EditorChecker {

  void checkEditor(@NotNull EditorControl editor) throws ValidationException;
}
