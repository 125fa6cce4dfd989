package norterex;

import org.jetbrains.annotations.NotNull;

public interface ValueListener {
   void valueChanged(@NotNull String name, int value);

   void valueCommitted(@NotNull String name, int value);
}
