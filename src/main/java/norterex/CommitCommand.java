/*
 * Builds a git commit command line from the message and flags, and runs it in the command context
 * through GitCommand with no progress listener.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Commits the index with {@code git commit}.
 */
public final class CommitCommand {

  private final ProcessRunner runner;

  CommitCommand(@NotNull ProcessRunner runner) {
    this.runner = runner;
  }

  public void commit(@NotNull String message, boolean amend, boolean all, boolean verify, boolean signOff, boolean allowEmpty,
                     @Nullable CommitMeta author, @NotNull CommandContext context, @NotNull ProgressMonitor monitor) throws RepoException {
    // The message goes in one -m argument, so it is not read from an editor.
    final ProcessContext2 command = ProcessContext2.of("commit", "-m", message);
    if (amend) {
      command.add("--amend");
    }
    if (all) {
      command.add("--all");
    }
    if (!verify) {
      command.add("--no-verify");
    }
    if (signOff) {
      command.add("--signoff");
    }
    if (allowEmpty) {
      command.add("--allow-empty");
    }
    // With an author given, both --author and --date are set from it; otherwise git uses its own
    // identity and time.
    if (author != null) {
      final int zone = Math.abs(author.getZone());
      command.add("--author=" + author.getName() + " <" + author.getEmail() + ">");
      // The date is epoch seconds and a ±HHMM zone; for example, 90000 ms with zone 60 gives
      // "--date=90 +0100".
      command.add("--date=" + author.getTime().getTime() / 1000 + " " + (author.getZone() < 0 ? "-" : "+") + String.format("%02d%02d", zone / 60, zone % 60));
    }
    monitor.setText("Committing");
    new GitCommand(context, runner).execute(command, ProgressListener.NONE);
  }
}
