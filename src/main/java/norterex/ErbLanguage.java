/*
 * Describes Embedded Ruby Templates to the highlighter. LanguageId.Erb and its label go to
 * BaseLanguage, and "erb" is the claimed extension. An ErbLexer reads the supplied stream, and
 * applyTokenStyle adds at most one TokenStyle per token to the StyleSink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class ErbLanguage extends BaseLanguage {
    public ErbLanguage() {
        super(LanguageId.Erb, "Embedded Ruby Template");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("erb");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        // Each call builds a new lexer, so no lexing state carries over from one stream to the
        // next.
        return new ErbLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // This arm and the 7, 21, 26, 33, 39 arm both yield TAG, so moving a type between the
            // two lists changes nothing.
            case 1, 2, 3, 5, 10,
                    20, 22, 29, 36 ->
                    rules.add(token, TokenStyle.TAG);
            case 4 -> rules.add(token, TokenStyle.COMMENT);
            case 6, 12, 14, 16, 24,
                    31, 38 ->
                    rules.add(token, TokenStyle.PUNCTUATION);
            case 7, 21, 26,
                    33, 39 ->
                    rules.add(token, TokenStyle.TAG);
            case 9, 40 -> rules.add(token, TokenStyle.LITERAL);
            case 13 -> rules.add(token, TokenStyle.ATTRIBUTE_NAME);
            case 17, 18 -> rules.add(token, TokenStyle.ESCAPE);
            case 23, 30, 37 ->
                    rules.add(token, TokenStyle.STRING);
            // Unlisted types such as 8, 11, 15 or 19 land here and get no style.
            default -> {
            }
        }
    }
}
