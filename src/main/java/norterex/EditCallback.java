/*
 * Connects a commit message edit to its handler. createTask builds the edit task for the stored
 * commit, or for another id. The task gets a callback that clears the handler's remembered commit
 * id and message. failed stores this commit's id and message on the handler for the next edit, and
 * succeeded passes the result to the edit listener.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the edit of a commit message for a {@link CommandTask} and remembers a failed message for the next edit.
 */
final class EditCallback {

  private final EditMessageHandler handler;
  private final CommitSelection commit;
  private final Pair message;
  private final EditListener editListener;

  EditCallback(@NotNull EditMessageHandler handler, @NotNull CommandTask task, @NotNull CommitSelection commit, @NotNull Pair message, @NotNull EditListener editListener) {
    this.handler = handler;
    this.commit = commit;
    this.message = message;
    this.editListener = editListener;
  }

  @NotNull
  EditTask createTask(@Nullable String commitId) {
    // For another id, a new selection keeps the stored commit's repository, commit meta and
    // message pair.
    final CommitSelection target = commitId != null ? new CommitSelection(commit.getRepository(), commitId, commit.getCommitMeta(), commit.getMessagePair()) : commit;
    return handler.createEditTask(target, (String)message.first, (String)message.second, handler.commitSource, () -> {
      handler.lastCommitId = null;
      handler.lastCommitMessage = null;
    });
  }

  @NotNull
  String getCommitId() {
    // Fails if the stored commit has no id.
    return Preconditions.checkNotNull(commit.getId());
  }

  void failed() {
    handler.lastCommitId = commit.getId();
    handler.lastCommitMessage = message;
  }

  void succeeded(@NotNull ExecutionResult result) {
    editListener.edited(result);
  }
}
