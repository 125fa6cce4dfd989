/*
 * Pairs a dialog store with a log setup store so both travel as one value; both are fixed at
 * construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class WindowSettings {
   private final DialogStore store;
   private final SetupStore logSettings;

   public WindowSettings(@NotNull DialogStore store, @NotNull SetupStore logSettings) {
      this.store = store;
      this.logSettings = logSettings;
   }

   @NotNull
   public DialogStore getStore() {
      return store;
   }

   @NotNull
   public SetupStore getLogSettings() {
      return logSettings;
   }
}
