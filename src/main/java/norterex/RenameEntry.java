/*
 * Holds a rename's source and target names; the source may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RenameEntry {
  final String fromName;
  final String toName;

  public RenameEntry(@Nullable String fromName, @NotNull String toName) {
    this.fromName = fromName;
    this.toName = toName;
  }

  @Override
  public String toString() {
    // A null source prints as empty, e.g. (a <b>) or ( <b>).
    return "(" + (fromName != null ? fromName : "") + " <" + toName + ">)";
  }
}
