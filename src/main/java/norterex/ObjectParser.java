/*
 * Turns raw commit and tag objects from an ObjectSource into CommitSummary, CommitData and
 * RefInfo2 values. Each read loads the object by id and follows annotated tags until it reaches a
 * non-tag. For a commit, the nested Commit class splits the header lines from the message, and
 * parseTag does the same for tags. Parent lists go through parentsOf, which drops repeated ids and
 * reads the shallow file lazily, once per parser.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses commit and tag objects. Commits listed in the shallow file have no parents.
 */
final class ObjectParser {

  /**
   * When null, no commit is treated as shallow and parentsOf only removes repeated parents.
   */
  @Nullable
  private final RepositoryFiles shallowFile;
  /**
   * When null, readSummary neither looks up nor stores a cached summary.
   */
  @Nullable
  private final RepositoryMaintenance maintenance;
  /**
   * Loaded from shallowFile on the first parentsOf call and kept, so later changes to that file
   * are not seen by this parser.
   */
  @Nullable
  private Set<ObjectKey> shallowCommits;

  ObjectParser(@Nullable RepositoryFiles shallowFile, @Nullable RepositoryMaintenance maintenance) {
    this.shallowFile = shallowFile;
    this.maintenance = maintenance;
  }

  /**
   * Reads the commit {@code id}, or the commit an annotated tag {@code id} points to.
   */
  @NotNull
  CommitSummary readSummary(@NotNull ObjectKey id, @NotNull ObjectSource source, boolean withSubject) throws MissingObjectException2, IoFailureException, ConfigException3 {
    // Only subject-less summaries are cached, as a cached entry carries no subject; a call with
    // withSubject always reads the object.
    if (!withSubject && maintenance != null) {
      final CommitSummary cached = maintenance.getCachedSummary(id);
      if (cached != null) {
        return cached;
      }
    }

    ObjectData object = source.getObject(id, null);
    // A tag may point at another tag, so the loop peels until the first non-tag; a tag ending at a
    // tree or blob fails just below.
    while (object.getKind() == ObjectKind.tag) {
      object = source.getObject(parseTag(object).getTargetId(), null);
    }
    // The exception names the id that was asked for, not the peeled one, together with the kind
    // actually found.
    if (object.getKind() != ObjectKind.commit) {
      throw new MissingObjectException2(id, object.getKind(), ObjectKind.commit);
    }

    final Commit commit = new Commit((TreeObject)object);
    final CommitSummary summary = new CommitSummary(object.getId(), commit.treeId, commit.commitTime(), parentsOf(commit),
                                                    withSubject ? (String)CommitMessageParser.DEFAULT.parseCommitMessageAndMetaData(commit.message).first : null);
    if (!withSubject && maintenance != null) {
      // Keyed by the requested id, so a tag id is cached with the summary of the commit it leads
      // to.
      maintenance.cacheSummary(id, summary);
    }
    return summary;
  }

  /**
   * Reads the commit {@code id}; if it is an annotated tag, the commit it points to if {@code peelTags}, else it fails.
   */
  @NotNull
  CommitData readCommit(@NotNull ObjectKey id, @NotNull ObjectSource source, boolean peelTags, @NotNull CommitMessageParser parser) throws MissingObjectException2, IoFailureException, ConfigException3 {
    // Without peelTags the source is asked for a commit, so a tag id already fails there and the
    // loop below never runs.
    ObjectData object = source.getObject(id, peelTags ? null : ObjectKind.commit);
    while (object.getKind() == ObjectKind.tag) {
      object = source.getObject(parseTag(object).getTargetId(), null);
    }
    if (object.getKind() != ObjectKind.commit) {
      throw new MissingObjectException2(id, object.getKind(), ObjectKind.commit);
    }

    final Commit commit = new Commit((TreeObject)object);
    final Pair message = parser.parseCommitMessageAndMetaData(commit.message);
    return CommitData.of(object.getId(), commit.treeId, commit.author, commit.committer, commit.commitTime(),
                         (String)message.first, (String)message.second, GpgSignature.of(commit.signature), parentsOf(commit));
  }

  /**
   * Reads the annotated tag {@code id}.
   */
  @NotNull
  RefInfo2 readHeader(@NotNull ObjectKey id, @NotNull ObjectSource source) throws MissingObjectException2, IoFailureException, ConfigException3 {
    final ObjectData object = source.getObject(id, null);
    if (object.getKind() != ObjectKind.tag) {
      throw new MissingObjectException2(id, object.getKind(), ObjectKind.tag);
    }
    return parseTag(object);
  }

  /**
   * Example: parents [A, B, A] become [A, B], keeping first-seen order; a commit named in the
   * shallow file gets an empty list.
   */
  @NotNull
  private List<ObjectKey> parentsOf(@NotNull Commit commit) {
    if (shallowFile != null) {
      if (shallowCommits == null) {
        shallowCommits = shallowFile.read();
      }
      if (shallowCommits.contains(commit.id)) {
        return Collections.emptyList();
      }
    }
    final List<ObjectKey> parents = new ArrayList<>();
    for (ObjectKey parent : commit.parents) {
      if (!parents.contains(parent)) {
        parents.add(parent);
      }
    }
    return parents;
  }

  @NotNull
  private static RefInfo2 parseTag(@NotNull ObjectData tag) throws ConfigException3 {
    final byte[] content = ((TreeObject)tag).getContent();
    ObjectKey target = null;
    ObjectKind kind = null;
    CommitMeta tagger = null;
    int position = 0;
    // A newline at the current position is the empty line ending the header block; position then
    // points at it and the message starts one byte later.
    while (position < content.length && content[position] != '\n') {
      final int lineEnd = ByteParsing.nextNewline(content, position);
      // lineEnd points past the line's newline, so decoding up to lineEnd - 1 leaves the newline
      // out.
      final String line = ByteParsing.decode(content, position, lineEnd - 1);
      if (line.startsWith("object ")) {
        target = ObjectKeyFactory.parse(line.substring("object ".length()));
      }
      else if (line.startsWith("type ")) {
        kind = ObjectKind.valueOf(line.substring("type ".length()));
      }
      else if (line.startsWith("tagger ")) {
        try {
          // The ident is parsed from the raw bytes right after the keyword; an unparseable one
          // leaves the tag without a tagger instead of failing.
          tagger = ByteParsing.parseIdent(content, position + "tagger ".length());
        }
        catch (LookupException ex) {
          tagger = null;
        }
      }
      position = lineEnd;
    }
    // A tag missing its object or type line is rejected with a ConfigException3 carrying the tag's
    // id.
    if (target == null || kind == null) {
      throw new ConfigException3(tag.getId());
    }
    // With no empty line the loop ran to the end of the content, so the message is empty.
    final String message = position < content.length ? ByteParsing.decode(content, position + 1, content.length) : "";
    return new RefInfo2(tag.getId(), kind, target, tagger, Strings.normalize(message));
  }

  /**
   * The header lines and the message of a commit object.
   */
  private static final class Commit {
    @NotNull
    final ObjectKey id;
    /**
     * Stays null until a tree line is seen; the constructor rejects a commit that has none.
     */
    ObjectKey treeId;
    final List<ObjectKey> parents = new ArrayList<>();
    @NotNull
    PersonIdent author = CommitData.NULL_KEY;
    @NotNull
    PersonIdent committer = CommitData.NULL_KEY;
    /**
     * The gpgsig value with its continuation lines joined by newlines; null when the commit has no
     * gpgsig header.
     */
    @Nullable
    byte[] signature;
    @NotNull
    final String message;

    Commit(@NotNull TreeObject object) throws ConfigException3 {
      id = object.getId();
      final byte[] content = object.getContent();
      ByteArrayOutputStream signatureBytes = null;
      int position = 0;
      while (position < content.length && content[position] != '\n') {
        final int lineEnd = ByteParsing.nextNewline(content, position);
        // The last line may lack a newline, in which case lineEnd is the content length and the
        // whole rest is decoded.
        final String line = ByteParsing.decode(content, position, content[lineEnd - 1] == '\n' ? lineEnd - 1 : lineEnd);
        // A line starting with a space continues the open gpgsig value: the space is dropped and a
        // newline restored, e.g. "gpgsig A" then " B" gives "A\nB".
        if (line.startsWith(" ") && signatureBytes != null) {
          signatureBytes.writeBytes(("\n" + line.substring(1)).getBytes(StandardCharsets.UTF_8));
        }
        else {
          // Any other line closes the signature, so it is stored before the line itself is
          // handled.
          if (signatureBytes != null) {
            signature = signatureBytes.toByteArray();
            signatureBytes = null;
          }
          if (line.startsWith("tree ")) {
            treeId = ObjectKeyFactory.parse(line.substring("tree ".length()));
          }
          else if (line.startsWith("parent ")) {
            parents.add(ObjectKeyFactory.parse(line.substring("parent ".length())));
          }
          else if (line.startsWith("author ")) {
            author = identAt(content, position + "author ".length());
          }
          else if (line.startsWith("committer ")) {
            committer = identAt(content, position + "committer ".length());
          }
          else if (line.startsWith("gpgsig ")) {
            signatureBytes = new ByteArrayOutputStream();
            signatureBytes.writeBytes(line.substring("gpgsig ".length()).getBytes(StandardCharsets.UTF_8));
          }
        }
        position = lineEnd;
      }
      // A signature running up to the empty line or the end is still open when the loop stops.
      if (signatureBytes != null) {
        signature = signatureBytes.toByteArray();
      }
      if (treeId == null) {
        throw new ConfigException3(id);
      }
      message = position < content.length ? ByteParsing.decode(content, position + 1, content.length) : "";
    }

    /**
     * The commit time in seconds; times beyond the signed 32 bit range are cut to the largest value.
     */
    long commitTime() {
      final long seconds = committer.getWhenAsInstant().getEpochSecond();
      // Example: 3000000000 seconds is above 2147483647 and becomes 2147483646; smaller and
      // negative values pass unchanged.
      return seconds > Integer.MAX_VALUE ? Integer.MAX_VALUE - 1 : seconds;
    }

    /**
     * A failing ident parse falls back to NULL_KEY, so a bad author or committer line never aborts
     * reading the commit.
     */
    @NotNull
    private static PersonIdent identAt(@NotNull byte[] content, int position) {
      try {
        return ByteParsing.parseIdent(content, position).getIdent();
      }
      catch (LookupException ex) {
        return CommitData.NULL_KEY;
      }
    }
  }
}
