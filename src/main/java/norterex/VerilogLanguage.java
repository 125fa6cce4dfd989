/*
 * Verilog highlighting: claims the sv, v and vh extensions, builds a VerilogLexer over the input,
 * and maps numeric token types to styles in applyTokenStyle.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class VerilogLanguage extends BaseLanguage {
  public VerilogLanguage() {
    super(LanguageId.Verilog, "Verilog");
  }

  @Override
  public List getFileExtensions() {
    return List.of("sv", "v", "vh");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new VerilogLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Type 4, types 9 and 10, any type above 12, and any type below 1 add nothing to the sink.
    // Types 11 and 12 share the comment style, and type 8 is the only one given the annotation
    // style.
    switch (token.getType()) {
      case 1:
        assigner.add(token, TokenStyle.STRING);
        break;
      case 2:
        assigner.add(token, TokenStyle.LITERAL);
        break;
      case 3:
        assigner.add(token, TokenStyle.SPECIAL);
        break;
      case 5:
        assigner.add(token, TokenStyle.KEYWORD);
        break;
      case 6:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 7:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 8:
        assigner.add(token, TokenStyle.ANNOTATION);
        break;
      case 11:
      case 12:
        assigner.add(token, TokenStyle.COMMENT);
        break;
    }
  }
}
