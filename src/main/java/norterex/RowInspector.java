package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How the rows of the repository window name a ref.
 */
public interface RowInspector {
  @NotNull
  String getLabel(@NotNull Ref2 ref);
}
