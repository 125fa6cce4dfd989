/*
 * Callback that receives a named integer value, either as information or as a warning.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ValueListener {
   void showInfo(@NotNull String name, int value);

   void showWarning(@NotNull String name, int value);
}
