/*
 * x86 assembly highlighting: claims only the asm extension, builds an X86AsmLexer over the input,
 * and maps numeric token types to styles in applyTokenStyle.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class X86AsmLanguage extends BaseLanguage {
  public X86AsmLanguage() {
    super(LanguageId.X86, "ASM (x86)");
  }

  @Override
  public List getFileExtensions() {
    return List.of("asm");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new X86AsmLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 1 to 8 each map to a distinct style, and type 11 is the comment style. Types 9 and 10,
    // any type above 11, and any type below 1 add nothing to the sink.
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
        assigner.add(token, TokenStyle.VARIABLE);
        break;
      case 6:
        assigner.add(token, TokenStyle.TYPE);
        break;
      case 7:
        assigner.add(token, TokenStyle.PREPROCESSOR);
        break;
      case 8:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
      case 11:
        assigner.add(token, TokenStyle.COMMENT);
        break;
    }
  }
}
