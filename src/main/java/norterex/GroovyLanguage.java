/*
 * Describes Groovy to the highlighter. LanguageId.Groovy and the "Groovy" label go to
 * BaseLanguage. Both "gradle" and "groovy" files are claimed, so build scripts pass through the
 * same GroovyLexer and style table. Each lexed token adds at most one TokenStyle to the sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class GroovyLanguage extends BaseLanguage {
    public GroovyLanguage() {
        super(LanguageId.Groovy, "Groovy");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("gradle", "groovy");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new GroovyLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 8, 10 and 11, and any other unlisted type, match no arm and are left unstyled.
            // A type-15 token, for example, is added as TAG.
            case 1, 2 ->
                    rules.add(token, TokenStyle.STRING);
            case 3 -> rules.add(token, TokenStyle.LITERAL);
            case 4 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 5, 9 ->
                    rules.add(token, TokenStyle.IDENTIFIER);
            case 6 -> rules.add(token, TokenStyle.TYPE);
            case 7 -> rules.add(token, TokenStyle.KEYWORD);
            case 12, 13 ->
                    rules.add(token, TokenStyle.COMMENT);
            case 14 -> rules.add(token, TokenStyle.PREPROCESSOR);
            case 15 -> rules.add(token, TokenStyle.TAG);
        }
    }
}
