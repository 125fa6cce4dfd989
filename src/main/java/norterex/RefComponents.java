/*
 * Splits a path spec at "/" into component names kept in one list, which each load clears and
 * refills so repeated lookups reuse it.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The names of a path's components, reused between lookups.
 */
final class RefComponents {
  private final List<String> names = new ArrayList<>();

  void load(@NotNull FilePathSpec spec) {
    names.clear();
    // An empty spec yields zero components rather than one empty name.
    if (!spec.isEmpty()) {
      names.addAll(List.of(spec.getPath().split("/")));
    }
  }

  int size() {
    return names.size();
  }

  @NotNull
  String get(int index) {
    return names.get(index);
  }
}
