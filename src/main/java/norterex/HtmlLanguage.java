/*
 * Describes HTML to the highlighter. LanguageId.HTML and the "HTML" label go to BaseLanguage, and
 * an HtmlLexer reads the supplied stream. applyTokenStyle maps each numeric token type to at most
 * one TokenStyle, spanning tags, attributes, escapes, links and embedded code.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class HtmlLanguage extends BaseLanguage {
    public HtmlLanguage() {
        super(LanguageId.HTML, "HTML");
    }

    @Override
    public List<String> getFileExtensions() {
        // Three extensions, including "xhtml", share one lexer and one style table.
        return List.of("htm", "html", "xhtml");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new HtmlLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // This arm and the 5, 19 arm both give TAG, so either can take a new tag type without
            // changing the result.
            case 1, 8, 18 ->
                    rules.add(token, TokenStyle.TAG);
            case 2, 27, 28 ->
                    rules.add(token, TokenStyle.COMMENT);
            case 3, 20 ->
                    rules.add(token, TokenStyle.CODE);
            case 4, 10, 12, 14, 23 ->
                    rules.add(token, TokenStyle.PUNCTUATION);
            case 5, 19 ->
                    rules.add(token, TokenStyle.TAG);
            // Only type 7 is styled as LINK. Types 6, 9, 13 and 17 match no arm and get nothing.
            case 7 ->
                    rules.add(token, TokenStyle.LINK);
            case 11 -> rules.add(token, TokenStyle.ATTRIBUTE_NAME);
            case 15, 16 ->
                    rules.add(token, TokenStyle.ESCAPE);
            case 21 ->
                    rules.add(token, TokenStyle.STRING);
            case 22 ->
                    rules.add(token, TokenStyle.LITERAL);
            case 24 ->
                    rules.add(token, TokenStyle.TYPE);
            case 25 ->
                    rules.add(token, TokenStyle.KEYWORD);
            case 26 ->
                    rules.add(token, TokenStyle.IDENTIFIER);
        }
    }
}
