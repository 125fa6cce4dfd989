/*
 * Describes JavaScript to the highlighter. LanguageId.JavaScript and the "JavaScript/TypeScript"
 * label go to BaseLanguage. One JavaScriptLexer serves the "javascript" and "js" extensions as
 * well as the TypeScript ones, "ts" and "tsx". Each token type maps to at most one style in the
 * sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class JavaScriptLanguage extends BaseLanguage {
    public JavaScriptLanguage() {
        super(LanguageId.JavaScript, "JavaScript/TypeScript");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("javascript", "js", "ts", "tsx");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new JavaScriptLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 8, 9, 21 and 22, and any other unlisted type, match no arm and are left
            // unstyled. A type-23 token is added as COMMENT.
            case 1, 2, 16 ->
                    rules.add(token, TokenStyle.STRING);
            case 3, 20 -> rules.add(token, TokenStyle.LITERAL);
            case 4, 17 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 5 -> rules.add(token, TokenStyle.TYPE);
            case 6, 18 -> rules.add(token, TokenStyle.KEYWORD);
            case 7, 14, 19 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 10, 11, 23, 24 -> rules.add(token, TokenStyle.COMMENT);
            case 12, 13, 15 ->
                    rules.add(token, TokenStyle.TAG);
        }
    }
}
