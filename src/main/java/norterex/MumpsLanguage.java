/*
 * Describes Mumps to the highlighter. LanguageId.Mumps and the "Mumps" label go to BaseLanguage,
 * "mumps" is the claimed extension, and a MumpsLexer reads the supplied stream. Each token type
 * listed in the switch adds exactly one TokenStyle to the sink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class MumpsLanguage extends BaseLanguage {
    public MumpsLanguage() {
        super(LanguageId.Mumps, "Mumps");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("mumps");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new MumpsLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 7 and 8, and any other unlisted type, match no arm and get no style.
            case 1 -> rules.add(token, TokenStyle.PREPROCESSOR);
            case 2 -> rules.add(token, TokenStyle.STRING);
            case 3 -> rules.add(token, TokenStyle.LITERAL);
            case 4 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 5 -> rules.add(token, TokenStyle.KEYWORD);
            case 6 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 9 -> rules.add(token, TokenStyle.COMMENT);
        }
    }
}
