package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Edits with the message of the failed edit if the user chooses it, else with the commit's message.
 */
final class MessageChoiceHandler extends ChoiceListener {

  private final EditMessageHandler handler;
  private final CommitSelection commit;
  private final Pair message;

  MessageChoiceHandler(@NotNull EditMessageHandler handler, @NotNull CommitSelection commit, @NotNull Pair message) {
    this.handler = handler;
    this.commit = commit;
    this.message = message;
  }

  @Override
  protected void accept() {
    handler.applyEdit(commit, handler.lastCommitMessage);
  }

  @Override
  protected void decline() {
    handler.applyEdit(commit, message);
  }
}
