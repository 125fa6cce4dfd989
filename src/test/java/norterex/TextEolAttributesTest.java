/*
 * TextEolAttributes keeps the first text and the first eol attribute it accepts and ignores every
 * other attribute. Attribute.toString writes a value as name=value, UNSET with a leading minus and
 * a null value with a leading exclamation mark.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TextEolAttributesTest {

  @Test
  void firstTextAndEolWinAndOthersPassThrough() {
    TextEolAttributes attributes = new TextEolAttributes();
    Attribute eol = new Attribute("eol", AttributeValue.of("crlf"));
    // A diff attribute is ignored and doesn't count as text or eol.
    attributes.accept(new Attribute("diff", AttributeValue.UNSET));
    attributes.accept(eol);
    attributes.accept(new Attribute("text", AttributeValue.UNSET));
    attributes.accept(new Attribute("text", AttributeValue.SET));
    attributes.accept(new Attribute("eol", AttributeValue.of("lf")));

    // The first text value, UNSET, wins over the later SET. Likewise the first eol, crlf, wins
    // over lf.
    assertEquals(AttributeValue.UNSET, attributes.getText());
    assertEquals(AttributeValue.of("crlf"), attributes.getEol());
    assertEquals("eol=crlf", eol.toString());
    assertEquals("-text", new Attribute("text", AttributeValue.UNSET).toString());
    assertEquals("!text", new Attribute("text", null).toString());
    // Nothing accepted yet means text is null.
    assertNull(new TextEolAttributes().getText());
  }
}
