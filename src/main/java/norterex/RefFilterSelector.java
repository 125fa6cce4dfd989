package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the refs the user chose, those of the focus.
 */
final class RefFilterSelector extends RefSelector {
  RefFilterSelector(@NotNull Set<RefEntry> selectedRefs) {
    super(selectedRefs, Set.of());
  }

  @NotNull
  Set<RefEntry> getSelectedRefs() {
    return refs;
  }
}
