/*
 * XML highlighting: claims eight extensions, including svg, plist and csproj, builds an XmlLexer
 * over the input, and maps numeric token types to tag, attribute, text and other styles.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class XmlLanguage extends BaseLanguage {
  public XmlLanguage() {
    super(norterex.LanguageId.XML, "XML");
  }

  @Override
  public List getFileExtensions() {
    return List.of("xml", "mxml", "xib", "storyboard", "csproj", "plist", "svg", "thyme");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new XmlLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 1, 7 and 17 are tags, and 14 and 15 are attribute values. Types 5, 8, 12 and 16, any
    // type above 18, and any type below 1 add nothing to the sink.
    switch (token.getType()) {
      case 1:
      case 7:
      case 17:
        assigner.add(token, TokenStyle.TAG);
        break;
      case 2:
        assigner.add(token, TokenStyle.COMMENT);
        break;
      case 3:
      case 9:
      case 11:
      case 13:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 4:
      case 18:
        assigner.add(token, TokenStyle.PLAIN_TEXT);
        break;
      case 6:
        assigner.add(token, TokenStyle.ESCAPE);
        break;
      case 10:
        assigner.add(token, TokenStyle.ATTRIBUTE_NAME);
        break;
      case 14:
      case 15:
        assigner.add(token, TokenStyle.ATTRIBUTE_VALUE);
        break;
    }
  }
}
