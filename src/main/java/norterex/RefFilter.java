package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text the names of the refs a graph starts from must contain, case ignored.
 */
final class RefFilter {
  @NotNull private final String text;

  RefFilter(@NotNull String text) {
    this.text = text.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * @return the filter, null for none or one that takes every ref
   */
  @Nullable
  static RefFilter normalize(@Nullable RefFilter filter) {
    return filter != null && !filter.text.isEmpty() ? filter : null;
  }

  boolean accepts(@NotNull Ref2 ref) {
    return ref.getName().toLowerCase(Locale.ROOT).contains(text);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RefFilter other && text.equals(other.text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return "filter '" + text + "'";
  }
}
