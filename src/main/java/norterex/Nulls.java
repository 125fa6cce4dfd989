package norterex;

import org.jetbrains.annotations.Nullable;

public final class Nulls {
  private Nulls() {
  }

  /**
   * @return the first value unless it is null, else the second
   */
  @Nullable
  public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
    return first != null ? first : second;
  }
}
