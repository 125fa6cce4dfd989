/*
 * TOML highlighting: claims only the toml extension, builds a TomlLexer over the input, and maps
 * numeric token types to styles in applyTokenStyle. Unmatched types are skipped, not defaulted.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class TomlLanguage extends BaseLanguage {
  public TomlLanguage() {
    super(norterex.LanguageId.TOML, "TOML");
  }

  @Override
  public List getFileExtensions() {
    return List.of("toml");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new TomlLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 2 and 8, any type above 12, and any type below 1 add nothing to the sink. Four types
    // (3, 4, 9, 10) share the string style, and type 12 is marked invalid.
    switch (token.getType()) {
      case 1:
        assigner.add(token, TokenStyle.COMMENT);
        break;
      case 3:
      case 4:
      case 9:
      case 10:
        assigner.add(token, TokenStyle.STRING);
        break;
      case 5:
        assigner.add(token, TokenStyle.LITERAL);
        break;
      case 6:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 7:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 11:
        assigner.add(token, TokenStyle.ESCAPE);
        break;
      case 12:
        assigner.add(token, TokenStyle.INVALID);
        break;
    }
  }
}
