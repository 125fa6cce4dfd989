/*
 * V highlighting: registers the language id and name, builds a VLexer over the input, and maps
 * numeric token types to styles in applyTokenStyle.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class VLanguage extends BaseLanguage {
  public VLanguage() {
    super(norterex.LanguageId.V, "V");
  }

  @Override
  public List getFileExtensions() {
    // Only vlang is claimed. The bare v extension appears in VerilogLanguage's own list instead.
    return List.of("vlang");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new VLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 1, 7 and 14 share the preprocessor style, and 12 and 13 share the comment style. Types
    // 10 and 11, any type above 14, and any type below 1 add nothing to the sink.
    switch (token.getType()) {
      case 1:
      case 7:
      case 14:
        assigner.add(token, TokenStyle.PREPROCESSOR);
        break;
      case 2:
        assigner.add(token, TokenStyle.STRING);
        break;
      case 3:
        assigner.add(token, TokenStyle.LITERAL);
        break;
      case 4:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 5:
        assigner.add(token, TokenStyle.TYPE);
        break;
      case 6:
        assigner.add(token, TokenStyle.KEYWORD);
        break;
      case 8:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 9:
        assigner.add(token, TokenStyle.INVALID);
        break;
      case 12:
      case 13:
        assigner.add(token, TokenStyle.COMMENT);
        break;
    }
  }
}
