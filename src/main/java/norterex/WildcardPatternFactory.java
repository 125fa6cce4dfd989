package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Names that match a wildcard pattern ({@code *}, {@code ?}, {@code [..]}) as a whole; an invalid pattern matches none.
 */
public final class WildcardPatternFactory {

  private final boolean ignoreCase;

  public WildcardPatternFactory(@NotNull Boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  @NotNull
  public Predicate<String> createPattern(@NotNull String pattern) {
    try {
      final GlobPattern glob = GlobPattern.create(pattern, false);
      return name -> glob.matches(name, ignoreCase, false);
    }
    catch (GlobPatternException e) {
      return name -> false;
    }
  }
}
