/*
 * Carries whether git's commit hooks are skipped and turns that into command-line flags.
 */
package norterex;

/**
 * Options of the commits an operation makes.
 */
public final class CommitOptions {

  public static final CommitOptions NONE = new CommitOptions(false);

  private final boolean skipHooks;

  public CommitOptions(boolean skipHooks) {
    this.skipHooks = skipHooks;
  }

  /**
   * Adds --no-verify only when hooks are skipped; NONE adds nothing to the command.
   */
  void addTo(ProcessContext2 command) {
    if (skipHooks) {
      command.add("--no-verify");
    }
  }
}
