/*
 * Describes Markdown to the highlighter. LanguageId.MarkDown and the "Markdown" label go to
 * BaseLanguage, and "md" is the claimed extension. A MarkdownLexer reads the supplied stream, and
 * applyTokenStyle maps each token type to at most one style, covering code, titles, styled text,
 * lists and links.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class MarkdownLanguage extends BaseLanguage {
    public MarkdownLanguage() {
        super(LanguageId.MarkDown, "Markdown");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("md");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new MarkdownLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            case 1, 6, 18,
                    24, 32 ->
                    rules.add(token, TokenStyle.CODE);
            case 2 -> rules.add(token, TokenStyle.TITLE);
            // Types 3 and 4 take separate arms but receive the same STYLED_TEXT style.
            case 3 -> rules.add(token, TokenStyle.STYLED_TEXT);
            case 4 -> rules.add(token, TokenStyle.STYLED_TEXT);
            case 5, 21 ->
                    rules.add(token, TokenStyle.COMMENT);
            case 7 -> rules.add(token, TokenStyle.LIST);
            // These eleven types, together with type 2, all become TITLE. Types 23 and 26, and any
            // other unlisted type, match no arm and are left unstyled.
            case 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 22 ->
                    rules.add(token, TokenStyle.TITLE);
            case 19 -> rules.add(token, TokenStyle.LINK);
            case 20, 33 -> rules.add(token, TokenStyle.TAG);
            case 25, 29, 31 ->
                    rules.add(token, TokenStyle.STRING);
            case 27 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 28 -> rules.add(token, TokenStyle.PUNCTUATION);
            // Type 30 gives LINK, as type 19 does.
            case 30 -> rules.add(token, TokenStyle.LINK);
        }
    }
}
