/*
 * Holds a parsed commit: ids, author, committer, commit time, message parts, an optional signature
 * and parents. The factory turns the NULL_KEY ident into a null author or committer and copies the
 * parent list. getMessage joins summary and body again.
 */
package norterex;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitData {

  /**
   * Stands for a missing author or committer.
   */
  public static final PersonIdent NULL_KEY = new PersonIdent("", "", Instant.EPOCH, ZoneOffset.UTC);

  @NotNull
  private final ObjectKey commitId;
  @NotNull
  private final ObjectKey treeId;
  /**
   * Null when the commit was built with NULL_KEY as its author.
   */
  @Nullable
  private final CommitMeta author;
  @Nullable
  private final CommitMeta committer;
  private final long commitTime;
  @NotNull
  private final String summary;
  /**
   * Null when the message has only a summary.
   */
  @Nullable
  private final String body;
  @Nullable
  private final GpgSignature signature;
  @NotNull
  private final List<ObjectKey> parentIds;

  private CommitData(@NotNull ObjectKey commitId, @NotNull ObjectKey treeId, @Nullable CommitMeta author, @Nullable CommitMeta committer, long commitTime,
                     @NotNull String summary, @Nullable String body, @Nullable GpgSignature signature, @NotNull List<ObjectKey> parentIds) {
    this.commitId = commitId;
    this.treeId = treeId;
    this.author = author;
    this.committer = committer;
    this.commitTime = commitTime;
    this.summary = summary;
    this.body = body;
    this.signature = signature;
    this.parentIds = parentIds;
  }

  @NotNull
  public static CommitData of(@NotNull ObjectKey commitId, @NotNull ObjectKey treeId, @NotNull PersonIdent author, @NotNull PersonIdent committer, long commitTime,
                              @NotNull String summary, @Nullable String body, @Nullable GpgSignature signature, @NotNull List<ObjectKey> parentIds) {
    // List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't show
    // here; it rejects null elements.
    return new CommitData(commitId, treeId, toMeta(author), toMeta(committer), commitTime, summary, body, signature, List.copyOf(parentIds));
  }

  @NotNull
  public ObjectKey getId() {
    return commitId;
  }

  @NotNull
  public ObjectKey getTreeId() {
    return treeId;
  }

  @Nullable
  public CommitMeta getAuthor() {
    return author;
  }

  @Nullable
  public CommitMeta getCommitter() {
    return committer;
  }

  /**
   * The summary and the body as the message parser split them.
   */
  @NotNull
  public String getMessage() {
    // For example, summary "Fix" and body "Details" give "Fix\nDetails"; with a null body, just
    // "Fix".
    return body != null ? summary + "\n" + body : summary;
  }

  @Nullable
  public GpgSignature getSignature() {
    return signature;
  }

  @NotNull
  public List<ObjectKey> getParents() {
    return parentIds;
  }

  @Nullable
  private static CommitMeta toMeta(@NotNull PersonIdent ident) {
    // The identity check is why callers must pass NULL_KEY itself to mark a missing person.
    return ident == NULL_KEY ? null : CommitMeta.fromPersonIdent(ident);
  }
}
