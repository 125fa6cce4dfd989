package norterex;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/**
 * The commit that last changed some lines of a blamed file, and the file's path in it.
 */
public final class BlameModel {

  private final ObjectKey id;
  private final String author;
  private final Instant date;
  private final CommitModel commitModel;

  BlameModel(@NotNull ObjectKey id, @NotNull String author, @NotNull Instant date, @NotNull FilePathSpec path) {
    this.id = id;
    this.author = author;
    this.date = date;
    this.commitModel = new CommitModel(new LogTarget(path, id));
  }

  @NotNull
  public ObjectKey getId() {
    return id;
  }

  @NotNull
  public String getAuthor() {
    return author;
  }

  @NotNull
  public Instant getDate() {
    return date;
  }

  @NotNull
  public CommitModel getCommitModel() {
    return commitModel;
  }
}
