/*
 * Filter that records whether the filter attribute is lfs and whether lockable is set; it accepts
 * every attribute.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class FilterLockableAttribute extends AttributeNameFilter {

  boolean isLfsFilter;
  boolean isLockable;

  public FilterLockableAttribute() {
    super("filter", "lockable");
  }

  @Override
  public boolean accept(@NotNull Attribute attribute) {
    String name = attribute.getName();
    if ("filter".equals(name)) {
      AttributeValue av = attribute.getValue();
      // Any other filter value, or none, sets isLfsFilter back to false.
      isLfsFilter = av != null && "lfs".equals(av.getName());
    }
    else if ("lockable".equals(name)) {
      isLockable = attribute.getValue() == AttributeValue.SET;
    }
    return true;
  }

  /**
   * Clears both flags so they do not carry over from earlier accept calls.
   */
  public void reset() {
    isLfsFilter = false;
    isLockable = false;
  }
}
