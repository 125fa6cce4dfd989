/*
 * Identifies which tree to read: a given commit, the commit named by Ref2.HEAD (REF), or the index
 * (INDEX). Instances compare by commit id and ref, while toString and getName recognise INDEX by
 * identity.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A tree reference.
 */
public class TreeRef
{
  public static final TreeRef REF = new TreeRef(null, Ref2.HEAD);
  /**
   * Both fields null marks the index; the constructor is private, and the only other factory,
   * ofCommit, expects a non-null id.
   */
  public static final TreeRef INDEX = new TreeRef(null, null);

  public static TreeRef ofCommit(@org.jetbrains.annotations.NotNull ObjectKey commitId) {
    return new TreeRef(commitId, null);
  }

  private final ObjectKey commitId;
  private final Ref2 commitRef;

  private TreeRef(@Nullable ObjectKey commitId, @Nullable Ref2 commitRef) {
    this.commitId = commitId;
    this.commitRef = commitRef;
  }

  @Override
  public String toString() {
    if (this == INDEX) {
      return "INDEX";
    }

    StringBuilder builder = new StringBuilder();
    builder.append("CgTreeRef[");
    // The commit id takes precedence over the ref; with neither set, the output is just
    // "CgTreeRef[]".
    if (commitId != null) {
      builder.append("commitId=").append(commitId.getName());
    }
    else if (commitRef != null) {
      builder.append("commitRef=").append(commitRef.getName());
    }
    builder.append(']');

    return builder.toString();
  }

  @Override
  public int hashCode() {
    // XOR of the two field hashes, with null counting as 0, so equal instances under equals hash
    // alike.
    return (commitId != null ? commitId.hashCode() : 0) //
            ^ (commitRef != null ? commitRef.hashCode() : 0);
  }

  @Override
  public boolean equals(Object o) {
    // An exact class check rather than instanceof, so a subclass instance never compares equal.
    if (o == null || o.getClass() != TreeRef.class) {
      return false;
    }

    final TreeRef that = (TreeRef)o;
    return Objects.equals(commitId, that.commitId) && Objects.equals(commitRef, that.commitRef);
  }

  public Ref2 getCommitRef() {
    return commitRef;
  }

  public ObjectKey getCommitId() {
    return commitId;
  }

  public String getName() {
    if (this == INDEX) {
      return "INDEX";
    }

    if (commitId != null) {
      return commitId.getName();
    }
    else if (commitRef != null) {
      return commitRef.getName();
    }
    else {
      // Reached only when both fields are null on an instance other than INDEX.
      return "unknown";
    }
  }

}
