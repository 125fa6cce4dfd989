/*
 * Base for attribute filters whose key check is a linear scan over the names passed to the
 * constructor; subclasses supply accept.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AttributeNameFilter implements KeyFilter, AttributeFilter {

  private final String[] keys;

  protected AttributeNameFilter(String... keys) {
    this.keys = keys;
  }

  @Override
  public final boolean containsKey(@NotNull String key) {
    for (String s : keys) {
      if (key.equals(s)) {
        return true;
      }
    }
    return false;
  }
}
