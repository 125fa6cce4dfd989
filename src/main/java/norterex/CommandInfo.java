package norterex;

/**
 * The key that invokes a command: modifier mask and key code.
 */
public final class CommandInfo {

  final int modifiers;
  final int key;

  private CommandInfo(int modifiers, int key) {
    this.modifiers = modifiers;
    this.key = key;
  }

  public static CommandInfo of(int modifiers, int key) {
    return new CommandInfo(modifiers, key);
  }
}
