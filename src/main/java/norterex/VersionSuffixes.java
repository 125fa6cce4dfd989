/*
 * Parses dotted numeric suffixes into lists that alternate Integer parts and "." strings, picks
 * the highest one, and turns such a list back into text. parse relies on parseVersion to reject
 * any suffix that is not a pure dotted number, and on compare to rank the lists that remain.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version numbers in branch and tag names: "1.2.3" is the list [1, ".", 2, ".", 3].
 */
final class VersionSuffixes {

  private VersionSuffixes() {
  }

  /**
   * @return the highest version among the suffixes, cut to its first {@code maxNumbers} numbers; null if none is a version
   */
  @Nullable
  static List<Object> parse(@NotNull Set<?> suffixes, int maxNumbers) {
    List<Object> highest = null;
    for (Object suffix : suffixes) {
      // Each suffix is cast to String, so the set must hold only strings.
      final List<Object> version = parseVersion((String)suffix, maxNumbers);
      // Comparison is strict, so on a tie the suffix met first in the set's iteration order wins.
      if (version != null && (highest == null || compare(version, highest) > 0)) {
        highest = version;
      }
    }
    return highest;
  }

  @NotNull
  static String format(@NotNull List<Object> version) {
    final StringBuilder text = new StringBuilder();
    for (Object part : version) {
      text.append(part);
    }
    return text.toString();
  }

  @Nullable
  private static List<Object> parseVersion(@NotNull String suffix, int maxNumbers) {
    // The limit -1 keeps empty trailing parts, so "1.2." yields an empty last part and is
    // rejected, as is "".
    final String[] numbers = suffix.split("\\.", -1);
    final List<Object> version = new ArrayList<>();
    for (int i = 0; i < numbers.length; i++) {
      // At most 9 digits, so Integer.parseInt cannot overflow.
      if (!numbers[i].matches("[0-9]{1,9}")) {
        return null;
      }
      // Parts beyond maxNumbers are still checked but not kept: with "1.2.3" and maxNumbers 2 the
      // result is [1, ".", 2].
      if (i < maxNumbers) {
        if (i > 0) {
          version.add(".");
        }
        version.add(Integer.parseInt(numbers[i]));
      }
    }
    return version;
  }

  private static int compare(@NotNull List<Object> a, @NotNull List<Object> b) {
    // Steps by 2, so only the Integer parts at even indexes are compared and the "." parts are
    // skipped.
    for (int i = 0; i < Math.min(a.size(), b.size()); i += 2) {
      final int diff = Integer.compare((Integer)a.get(i), (Integer)b.get(i));
      if (diff != 0) {
        return diff;
      }
    }
    // When one list is a prefix of the other, the longer one ranks higher: [1, ".", 2] is below
    // [1, ".", 2, ".", 0].
    return Integer.compare(a.size(), b.size());
  }
}
