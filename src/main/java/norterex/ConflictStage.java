package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The stage of an index entry: 0 for a merged entry, 1 to 3 for the sides of a conflict.
 */
public enum ConflictStage {
  MERGED(0),
  BASE(1),
  OURS(2),
  THEIRS(3);

  private final int number;

  ConflictStage(int number) {
    this.number = number;
  }

  public int getNumber() {
    return number;
  }

  public int getMask() {
    return 1 << number;
  }

  public static boolean isSet(int mask, @NotNull ConflictStage stage) {
    return (mask & stage.getMask()) != 0;
  }

  @NotNull
  static ConflictStage of(int number) {
    return values()[number];
  }
}
