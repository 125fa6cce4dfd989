/*
 * The four object kinds, each tied to its JGit type number; ObjectData uses the lowercase constant
 * names as the kind word in object headers.
 */
package norterex;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

public enum ObjectKind {
  commit(Constants.OBJ_COMMIT),
  tree(Constants.OBJ_TREE),
  blob(Constants.OBJ_BLOB),
  tag(Constants.OBJ_TAG);

  private final int id;

  ObjectKind(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  @NotNull
  public static ObjectKind fromType(int type) {
    // Searches the four kinds; any other number throws IllegalArgumentException.
    for (ObjectKind kind : values()) {
      if (kind.id == type) {
        return kind;
      }
    }
    throw new IllegalArgumentException("Unknown object type " + type);
  }
}
