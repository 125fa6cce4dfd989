/*
 * Colours a text by lexing it with a subclass's ANTLR lexer and passing each token, with the same
 * StyleSink, to applyTokenStyle. It also decides from a file's extension whether the file belongs
 * to the language.
 */
package norterex;

import java.util.List;
import java.util.Locale;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;
import org.jetbrains.annotations.NotNull;

abstract class BaseLanguage implements SyntaxLanguage {
  private final LanguageId languageId;
  private final String name;

  protected BaseLanguage(LanguageId languageId, @NotNull String name) {
    this.languageId = languageId;
    this.name = name;
  }

  @Override
  public LanguageId getLanguageId() {
    return languageId;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  public abstract List<String> getFileExtensions();

  protected abstract Lexer createLexer(CharStream charStream);

  protected abstract void applyTokenStyle(Token token, StyleSink rules);

  boolean supportsFile(@NotNull String fileName) {
    final int dot = fileName.lastIndexOf('.');
    // Only the part after the last dot counts, lower-cased: "Main.JAVA" gives "java". A name
    // without a dot never matches, and a trailing dot gives an empty extension.
    return dot >= 0 && getFileExtensions().contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  @Override
  public boolean matches(@NotNull StyleSink sink) {
    final Lexer lexer = createLexer(CharStreams.fromString(sink.getText()));
    for (Token token = lexer.nextToken(); token.getType() != Token.EOF; token = lexer.nextToken()) {
      applyTokenStyle(token, sink);
    }
    // Returns true once the whole text is lexed; the EOF token is not passed to applyTokenStyle.
    return true;
  }
}
