package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter that tracks the last diff attribute value seen: unset clears it, any other non-null value
 * stores its name.
 */
class DiffAttribute extends AttributeNameFilter {

  @Nullable
  private String value;

  public DiffAttribute() {
    super("diff");
  }

  @Override
  public boolean accept(@NotNull Attribute attribute) {
    String name = attribute.getName();
    if ("diff".equals(name)) {
      AttributeValue av = attribute.getValue();
      if (av == AttributeValue.UNSET) {
        value = null;
      } else if (av != null) {
        value = av.getName();
      }
      // Diff attributes yield false, while every other name yields true.
      return false;
    }
    return true;
  }

  @Nullable
  protected String getValue() {
    return value;
  }

  /**
   * Value otherwise keeps whatever earlier accept calls left in it.
   */
  public void reset() {
    value = null;
  }
}
