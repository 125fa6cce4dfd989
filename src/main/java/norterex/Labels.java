/*
 * Returns user-facing strings: get passes its text through unchanged, and getClose gives "Close".
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Labels {

   private Labels() {
   }

   @NotNull
   public static String get(@NotNull String text) {
      return text;
   }

   @NotNull
   public static String getClose() {
      return "Close";
   }
}
