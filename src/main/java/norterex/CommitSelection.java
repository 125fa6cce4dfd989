/*
 * Holds the value a history hands on for its selection. The id is null when no commit is selected;
 * the author and the message pair may also be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commit selected in a history: its repository, id, author and message (subject, body).
 */
public final class CommitSelection {

  private final Repository repository;
  @Nullable
  private final String id;
  @Nullable
  private final CommitMeta author;
  @Nullable
  private final Pair messagePair;

  public CommitSelection(@NotNull Repository repository, @Nullable String id, @Nullable CommitMeta author, @Nullable Pair messagePair) {
    this.repository = repository;
    this.id = id;
    this.author = author;
    this.messagePair = messagePair;
  }

  @NotNull
  public Repository getRepository() {
    return repository;
  }

  @Nullable
  public String getId() {
    return id;
  }

  @Nullable
  public CommitMeta getCommitMeta() {
    return author;
  }

  @Nullable
  public Pair getMessagePair() {
    return messagePair;
  }

  /**
   * A selection counts as a commit only when it has an id; an author or a message alone does not.
   */
  public boolean isCommitSelected() {
    return id != null;
  }
}
