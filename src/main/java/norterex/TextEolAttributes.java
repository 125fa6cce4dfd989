/*
 * Records the first "text" value and the first "eol" value it is offered, ignores later ones, and
 * never rejects an attribute.
 */
package norterex;

public class TextEolAttributes implements AttributeFilter {

  private AttributeValue text;
  private AttributeValue eol;
  /**
   * The flags tell a first value that was null apart from no value seen yet.
   */
  private boolean textSet;
  private boolean eolSet;

  @Override
  public boolean accept(Attribute attribute) {
    String key = attribute.getName();

    if (!textSet && "text".equals(key)) {
      textSet = true;
      text = attribute.getValue();
    } else if (!eolSet && "eol".equals(key)) {
      eolSet = true;
      eol = attribute.getValue();
    }

    return true;
  }

  public AttributeValue getText() {
    return text;
  }

  public AttributeValue getEol() {
    return eol;
  }
}
