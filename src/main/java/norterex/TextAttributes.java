package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter that turns the text, eol, filter and ident attributes into fields and accepts every
 * attribute; reset clears the fields between uses.
 */
class TextAttributes extends AttributeNameFilter {

  @Nullable
  Tristate textMode;

  @Nullable
  Tristate eolMode;

  @Nullable
  String filterName;

  boolean identEnabled;

  public TextAttributes() {
    super("text", "eol", "filter", "ident");
  }

  @Override
  public boolean accept(@NotNull Attribute attribute) {
    String name = attribute.getName();
    if ("filter".equals(name)) {
      AttributeValue av = attribute.getValue();
      // A bare set or unset filter gives no name; only a named value such as lfs is kept.
      filterName = av == null || av == AttributeValue.SET || av == AttributeValue.UNSET ? null : av.getName();
    }
    else if ("ident".equals(name)) {
      identEnabled = attribute.getValue() == AttributeValue.SET;
    }
    else if ("text".equals(name)) {
      AttributeValue av = attribute.getValue();
      // Set and input map to TRUE, unset to FALSE, and auto to AUTO; any other named value or a
      // null value leaves textMode unchanged.
      if (av == AttributeValue.SET) {
        textMode = Tristate.TRUE;
      } else if (av == AttributeValue.UNSET) {
        textMode = Tristate.FALSE;
      } else {
        if (av != null) {
          String value = av.getName();
          if ("auto".equals(value)) {
            textMode = Tristate.AUTO;
          }
          else if ("input".equals(value)) {
            textMode = Tristate.TRUE;
          }
        }
      }
    }
    else if ("eol".equals(name)) {
      AttributeValue av = attribute.getValue();
      // Unset maps to FALSE, auto to AUTO, and every other non-null value, including set, to TRUE,
      // so eol=crlf gives TRUE; null leaves it unchanged.
      if (av == AttributeValue.UNSET) {
        eolMode = Tristate.FALSE;
      }
      else if (av != null) {
        String value = av.getName();
        if ("auto".equals(value)) {
          eolMode = Tristate.AUTO;
        }
        else {
          eolMode = Tristate.TRUE;
        }
      }
    }
    return true;
  }

  public void reset() {
    textMode = null;
    eolMode = null;
    filterName = null;
    identEnabled = false;
  }
}
