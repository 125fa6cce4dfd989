/*
 * Describes JSON to the highlighter. LanguageId.JSON and the "JSON" label go to BaseLanguage,
 * "json" is the claimed extension, and a JsonLexer reads the supplied stream. Each token type maps
 * to at most one style in the sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class JsonLanguage extends BaseLanguage {
    public JsonLanguage() {
        super(LanguageId.JSON, "JSON");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("json");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new JsonLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 5 and 6, and any other unlisted type, fall through unstyled. A type-7 token is
            // added as COMMENT, as is type 8.
            case 1 -> rules.add(token, TokenStyle.STRING);
            case 2 -> rules.add(token, TokenStyle.LITERAL);
            case 3 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 4 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 7, 8 -> rules.add(token, TokenStyle.COMMENT);
        }
    }
}
