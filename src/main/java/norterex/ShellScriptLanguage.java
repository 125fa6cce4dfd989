/*
 * Shell script highlighting: claims the bash, bsh, csh and sh extensions and builds a
 * ShellScriptLexer over the input. applyTokenStyle then maps the lexer's numeric token types to
 * styles, often folding several types into one style.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class ShellScriptLanguage extends BaseLanguage {
  public ShellScriptLanguage() {
    super(norterex.LanguageId.ShellScript, "Shell Script");
  }

  @Override
  public List getFileExtensions() {
    return List.of("bash", "bsh", "csh", "sh");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new ShellScriptLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Every type from 1 to 43 has a style except 15 and 16. Those two, any type above 43 and any
    // type below 1 add nothing to the sink.
    switch (token.getType()) {
      case 1:
        assigner.add(token, TokenStyle.PREPROCESSOR);
        break;
      case 2:
        assigner.add(token, TokenStyle.COMMENT);
        break;
      case 3:
        assigner.add(token, TokenStyle.CODE);
        break;
      case 4:
        assigner.add(token, TokenStyle.KEYWORD);
        break;
      case 5:
        assigner.add(token, TokenStyle.ESCAPE);
        break;
      case 6:
      // Nine separate token types all fall through to the variable style.
      case 7:
      case 17:
      case 18:
      case 19:
      case 25:
      case 26:
      case 32:
      case 37:
        assigner.add(token, TokenStyle.VARIABLE);
        break;
      case 8:
      // Sixteen token types share the string style, the largest group in this map.
      case 9:
      case 10:
      case 11:
      case 20:
      case 24:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 34:
      case 35:
      case 36:
      case 38:
      case 43:
        assigner.add(token, TokenStyle.STRING);
        break;
      case 12:
      // Literal, punctuation and identifier styles each collect several scattered type numbers, so
      // one lexer rule change can shift several styles.
      case 23:
      case 41:
        assigner.add(token, TokenStyle.LITERAL);
        break;
      case 13:
      case 21:
      case 33:
      case 39:
      case 40:
        assigner.add(token, TokenStyle.PUNCTUATION);
        break;
      case 14:
      case 22:
      case 42:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
    }
  }
}
