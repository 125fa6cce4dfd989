/*
 * A branch ref paired with the commit it points to; equality and hash cover both, while toString
 * shows only the ref's display name.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A branch of the repository with the commit it points to.
 */
public class LocalBranchEntry implements Entry {
  @NotNull private final Ref2 ref;
  @NotNull private final ObjectKey commitId;

  public LocalBranchEntry(@NotNull Ref2 ref, @NotNull ObjectKey commitId) {
    this.ref = ref;
    this.commitId = commitId;
  }

  @NotNull
  @Override
  public Ref2 getRef() {
    return ref;
  }

  @NotNull
  @Override
  public NodeKey getKey() {
    // A new key is built on each call from the commit id.
    return new NodeKey(commitId);
  }

  @Override
  public boolean equals(Object obj) {
    // Exact class comparison, so an instance of a subclass never equals an instance of this class.
    return obj != null && obj.getClass() == getClass() && ref.equals(((LocalBranchEntry)obj).ref) && commitId.equals(((LocalBranchEntry)obj).commitId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ref, commitId);
  }

  @Override
  public String toString() {
    return ref.getDisplayName();
  }
}
