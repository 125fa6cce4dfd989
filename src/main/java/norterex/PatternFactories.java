package norterex;

import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Filter patterns without wildcards.
 */
public enum PatternFactories {

  /**
   * Names that contain the text, in any case.
   */
  SUBSTRING;

  @NotNull
  public Predicate<String> createPattern(@NotNull String text) {
    final String lower = text.toLowerCase(Locale.ROOT);
    return name -> name.toLowerCase(Locale.ROOT).contains(lower);
  }
}
