/*
 * Copies the refs of an ObjectIndex into a new modifiable list the caller can change freely.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RefCollector {

   private RefCollector() {
   }

   @NotNull
   static List<Ref2> collect(@NotNull ObjectIndex index) {
      return new ArrayList<>(index.getRefs());
   }
}
