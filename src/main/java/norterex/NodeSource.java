package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entries a view selects graph nodes with: the one the cursor is on and those selected.
 */
public interface NodeSource {
  @Nullable
  Selectable getCurrent();

  @NotNull
  Set<Selectable> getSelection();
}
