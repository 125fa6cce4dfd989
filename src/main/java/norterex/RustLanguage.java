/*
 * Rust highlighting: registers the language id and display name, claims the rc, rs and rust
 * extensions, and builds a RustLexer over the input characters. Each token is then styled through
 * applyTokenStyle.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class RustLanguage extends BaseLanguage {
  public RustLanguage() {
    super(norterex.LanguageId.Rust, "Rust");
  }

  @Override
  public List getFileExtensions() {
    return List.of("rc", "rs", "rust");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new RustLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Each numeric token type listed here adds one style to the sink. Types 10 and 11 share the
    // comment style. Types 8 and 9, any type above 11, and any type below 1 add nothing, so those
    // tokens are left unstyled.
    switch (token.getType()) {
      case 1:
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
      case 7:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 10:
      case 11:
        assigner.add(token, TokenStyle.COMMENT);
        break;
    }
  }
}
