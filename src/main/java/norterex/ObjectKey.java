/*
 * Wraps a JGit ObjectId and compares, hashes and prints by it; instances come from
 * ObjectKeyFactory, which interns them.
 */
package norterex;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

public final class ObjectKey {
  private final ObjectId id;

  ObjectKey(@NotNull ObjectId id) {
    this.id = id;
  }

  @NotNull
  public String getName() {
    return id.name();
  }

  /**
   * Writes the raw id bytes into target from offset onward; target must have room for all of them
   * there.
   */
  public void copyTo(byte[] target, int offset) {
    id.copyRawTo(target, offset);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ObjectKey && ((ObjectKey)obj).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id.name();
  }
}
