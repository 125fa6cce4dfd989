/*
 * Describes Forth to the highlighter. BaseLanguage receives LanguageId.Forth and the "Forth"
 * label, and files ending in "forth" or "fs" are claimed. A ForthLexer reads the supplied stream,
 * and each token type maps to at most one style in the sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class ForthLanguage extends BaseLanguage {
    public ForthLanguage() {
        super(LanguageId.Forth, "Forth");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("forth", "fs");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new ForthLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 4 and 5, and any other unlisted type, fall through the switch with no style
            // added. A type-7 token is added as COMMENT.
            case 1 -> rules.add(token, TokenStyle.LITERAL);
            case 2 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 3 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 6, 7 -> rules.add(token, TokenStyle.COMMENT);
        }
    }
}
