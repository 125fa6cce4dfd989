/*
 * A revision given directly by an object key; its ref is the key's full name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class DirectRevision implements RefEntry2 {

  @NotNull
  private final ObjectKey key;

  public DirectRevision(@NotNull ObjectKey key) {
    this.key = key;
  }

  @NotNull
  public ObjectKey getKey() {
    return key;
  }

  @NotNull
  @Override
  public String getRef() {
    return key.getName();
  }

  @NotNull
  @Override
  public String getDisplayName() {
    // Shows only the first seven characters of the key's name.
    return key.getName().substring(0, 7);
  }

}
