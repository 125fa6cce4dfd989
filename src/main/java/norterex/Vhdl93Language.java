/*
 * VHDL highlighting under the display name VHDL '93: claims the vhdl and vhd extensions, builds a
 * Vhdl93Lexer over the input, and maps numeric token types to styles.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class Vhdl93Language extends BaseLanguage {
  public Vhdl93Language() {
    super(LanguageId.VHDL, "VHDL '93");
  }

  @Override
  public List getFileExtensions() {
    return List.of("vhdl", "vhd");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new Vhdl93Lexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 1 to 5 each get their own style, and 8 and 9 share the comment style. Types 6 and 7,
    // any type above 9, and any type below 1 add nothing to the sink.
    switch (token.getType()) {
      case 1:
        assigner.add(token, TokenStyle.STRING);
        break;
      case 2:
        assigner.add(token, TokenStyle.LITERAL);
        break;
      case 3:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 4:
        assigner.add(token, TokenStyle.KEYWORD);
        break;
      case 5:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 8:
      case 9:
        assigner.add(token, TokenStyle.COMMENT);
        break;
    }
  }
}
