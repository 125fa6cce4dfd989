/*
 * Remembers collapsed directories in a preference set, so any directory not in the set counts as
 * expanded, including directories never seen before.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The directories of the file trees the user collapsed, kept in the preferences.
 */
final class TreeCache {
  private static final String COLLAPSED = "tree.collapsed";

  @NotNull private final Preferences preferences;

  TreeCache(@NotNull TreeSettings settings, @NotNull Preferences preferences) {
    this.preferences = preferences;
  }

  boolean isExpanded(@NotNull FilePathSpec directory) {
    return !Preferences.readSet(COLLAPSED, Set.of(), preferences).contains(directory.getPath());
  }

  void setExpanded(@NotNull FilePathSpec directory, boolean expanded) {
    final Set<String> collapsed = Preferences.readSet(COLLAPSED, Set.of(), preferences);
    // The set that is read may be the immutable default, so changes go to a copy that keeps the
    // stored order, and the copy is written back whole.
    final Set<String> changed = new java.util.LinkedHashSet<>(collapsed);
    if (expanded) {
      changed.remove(directory.getPath());
    }
    else {
      changed.add(directory.getPath());
    }
    Preferences.writeSet(COLLAPSED, changed, preferences);
  }
}
