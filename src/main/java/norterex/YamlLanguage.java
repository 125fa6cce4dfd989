/*
 * YAML highlighting under the display name Yaml: claims the yaml and yml extensions, builds a
 * YamlLexer over the input, and maps numeric token types to styles.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class YamlLanguage extends BaseLanguage {
  public YamlLanguage() {
    super(norterex.LanguageId.YAML, "Yaml");
  }

  @Override
  public List getFileExtensions() {
    return List.of("yaml", "yml");
  }

  @Override
  protected Lexer createLexer(CharStream chars) {
    return new YamlLexer(chars);
  }

  @Override
  protected void applyTokenStyle(Token token, StyleSink assigner) {
    // Types 1 to 6 each get exactly one style. Any type above 6 or below 1 adds nothing to the
    // sink.
    switch (token.getType()) {
      case 1:
        assigner.add(token, TokenStyle.COMMENT);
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
        assigner.add(token, TokenStyle.KEYWORD);
        break;
      case 6:
        assigner.add(token, TokenStyle.IDENTIFIER);
        break;
    }
  }
}
