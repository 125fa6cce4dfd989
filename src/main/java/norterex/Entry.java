package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of My History: a branch or a stash, by its ref; its key is the node of the commit it points to.
 */
public interface Entry extends Selectable {
  @NotNull
  Ref2 getRef();
}
