/*
 * Keeps a raw commit's header, everything before the first blank line, and replaces the rest with
 * the new message as CommitRewriter.raw renders it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the message of a commit.
 */
public final class MessageChange implements CommitChange {

  private final String message;

  public MessageChange(@NotNull String message) {
    this.message = message;
  }

  @NotNull
  @Override
  public String apply(@NotNull String rawCommit) {
    final int end = rawCommit.indexOf("\n\n");
    // Without a blank line the whole text counts as header, trailing whitespace stripped, so
    // exactly one blank line precedes the message.
    return (end >= 0 ? rawCommit.substring(0, end) : rawCommit.stripTrailing()) + "\n\n" + CommitRewriter.raw(message);
  }
}
