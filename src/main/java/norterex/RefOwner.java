package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What holds a named ref; its info is the ref.
 */
public interface RefOwner {
   @NotNull
   Ref2 getInfo();
}
