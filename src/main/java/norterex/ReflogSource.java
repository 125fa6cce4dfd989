package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The entry of HEAD's reflog selected in the reflog mode.
 */
public final class ReflogSource {
  @Nullable private final IdChange selected;

  public ReflogSource(@Nullable IdChange selected) {
    this.selected = selected;
  }

  @Nullable
  public IdChange getSelected() {
    return selected;
  }
}
