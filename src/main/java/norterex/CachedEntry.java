package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A pull request fetched into the repository: its number, the local ref ({@link PullRequestSync#NAMESPACE}) and the
 * merge commit it points to.
 */
public final class CachedEntry {
  private final long number;
  @NotNull private final ObjectKey objectKey;
  @NotNull private final Ref2 ref;

  public CachedEntry(long number, @NotNull ObjectKey objectKey, @NotNull Ref2 ref) {
    this.number = number;
    this.objectKey = objectKey;
    this.ref = ref;
  }

  public long getNumber() {
    return number;
  }

  @NotNull
  public PullRequestId getId() {
    return new PullRequestId(number);
  }

  @NotNull
  public ObjectKey getObjectKey() {
    return objectKey;
  }

  @NotNull
  public Ref2 getRef() {
    return ref;
  }
}
