/*
 * Wraps a Ref2; getRef returns it, and toString gives the ref's display name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ref with the commit it points to.
 */
public final class EntryRef {
  @NotNull private final Ref2 ref;

  public EntryRef(@Nullable ObjectKey objectKey, @NotNull Ref2 ref) {
    this.ref = ref;
  }

  @NotNull
  public Ref2 getRef() {
    return ref;
  }

  @Override
  public String toString() {
    return ref.getDisplayName();
  }
}
