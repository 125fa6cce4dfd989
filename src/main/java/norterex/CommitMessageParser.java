package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Splits a commit message into its summary and its body.
 */
public abstract class CommitMessageParser {

  /**
   * The summary is the first paragraph in one line, the body the trimmed rest (or null).
   */
  public static final CommitMessageParser DEFAULT = new CommitMessageParser() {
    @NotNull
    @Override
    public Pair parseCommitMessageAndMetaData(@NotNull String message) {
      final String text = message.strip();
      final int paragraphEnd = text.indexOf("\n\n");
      final String summary = (paragraphEnd < 0 ? text : text.substring(0, paragraphEnd)).replaceAll("\\s*\n\\s*", " ");
      final String body = paragraphEnd < 0 ? "" : text.substring(paragraphEnd + 2).strip();
      return new Pair(summary, body.isEmpty() ? null : body);
    }
  };

  /**
   * Keeps the message as it is: the first line and everything after it (or null).
   */
  public static final CommitMessageParser PARSER = new CommitMessageParser() {
    @NotNull
    @Override
    public Pair parseCommitMessageAndMetaData(@NotNull String message) {
      final int lineEnd = message.indexOf('\n');
      return lineEnd < 0
        ? new Pair(message, null)
        : new Pair(message.substring(0, lineEnd), message.substring(lineEnd + 1));
    }
  };

  /**
   * Returns the pair (summary, body).
   */
  @NotNull
  public abstract Pair parseCommitMessageAndMetaData(@NotNull String message);
}
