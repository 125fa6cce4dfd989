package norterex;

import java.util.Locale;

/**
 * How git cleans up the message of a merge commit ({@code git merge --cleanup=<mode>}).
 */
public enum CleanupMode {
  DEFAULT, STRIP, WHITESPACE, VERBATIM, SCISSORS;

  String toArg() {
    return "--cleanup=" + name().toLowerCase(Locale.ROOT);
  }
}
