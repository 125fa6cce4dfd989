/*
 * Turns git progress lines into calls on a monitor. parseLine removes a leading 'remote: ' and
 * finds the first phase whose prefix starts the line. It shows that prefix without its last two
 * characters as the text and reads a count from the rest.
 */
package norterex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ProgressMonitorBase {

  private static final Pattern COUNTS = Pattern.compile("(\\d+)%\\s*\\((\\d+)/(\\d+)\\)");
  private static final Pattern PERCENT = Pattern.compile("(\\d+)%");
  private static final Pattern COUNT = Pattern.compile("^(\\d+)");

  private final ProgressMonitor delegate;
  private final ProgressPhase[] phases;

  protected ProgressMonitorBase(@NotNull ProgressMonitor delegate, @NotNull ProgressPhase[] phases) {
    this.delegate = delegate;
    this.phases = phases;
  }

  public boolean parseLine(@NotNull String line) {
    final String text = line.startsWith("remote: ") ? line.substring("remote: ".length()) : line;
    for (ProgressPhase phase : phases) {
      if (!text.startsWith(phase.getPrefix())) {
        continue;
      }
      final String rest = text.substring(phase.getPrefix().length());
      // Assumes each prefix is at least two characters long.
      delegate.setText(phase.getPrefix().substring(0, phase.getPrefix().length() - 2));
      // Counts take precedence over a bare percentage, and a percentage over a leading number.
      // With prefix 'Receiving objects: ', the rest '45% (9/20)' sets text 'Receiving objects' and
      // progress 9 of 20; '45%' gives 45 of 100; '12, done.' gives 12 with total 0.
      Matcher matcher = COUNTS.matcher(rest);
      if (matcher.find()) {
        delegate.setProgress(Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)));
      }
      else if ((matcher = PERCENT.matcher(rest)).find()) {
        delegate.setProgress(Long.parseLong(matcher.group(1)), 100);
      }
      else if ((matcher = COUNT.matcher(rest)).find()) {
        delegate.setProgress(Long.parseLong(matcher.group(1)), 0);
      }
      // A matched phase returns true even when no number was found, and phase order decides which
      // of two matching prefixes wins.
      return true;
    }
    return false;
  }
}
