/*
 * Describes InnoSetup scripts to the highlighter. LanguageId.InnoSetup and its label go to
 * BaseLanguage, "iss" is the claimed extension, and an InnoSetupLexer reads the supplied stream.
 * Each token type found in the switch adds one TokenStyle to the sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class InnoSetupLanguage extends BaseLanguage {
    public InnoSetupLanguage() {
        super(LanguageId.InnoSetup, "InnoSetup");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("iss");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new InnoSetupLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 7, 8, 12 and 14, and any other unlisted type, match no arm and are left
            // unstyled.
            case 1, 2 ->
                    rules.add(token, TokenStyle.TITLE);
            case 3, 15 ->
                    rules.add(token, TokenStyle.STRING);
            case 4, 17 ->
                    rules.add(token, TokenStyle.LITERAL);
            case 5, 16 ->
                    rules.add(token, TokenStyle.PUNCTUATION);
            case 6, 13 ->
                    rules.add(token, TokenStyle.IDENTIFIER);
            // A type-11 token is added as COMMENT, the same as type 9.
            case 9, 11 ->
                    rules.add(token, TokenStyle.COMMENT);
            case 10 ->
                    rules.add(token, TokenStyle.KEYWORD);
        }
    }
}
