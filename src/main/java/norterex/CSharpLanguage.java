/*
 * Describes C# to the highlighter. It hands LanguageId.Csharp and the label "C#" to BaseLanguage,
 * claims the "cs" extension, and builds a CSharpLexer over a supplied character stream. It also
 * turns each lexed token into at most one TokenStyle entry in a StyleSink.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class CSharpLanguage extends BaseLanguage {
    public CSharpLanguage() {
        super(LanguageId.Csharp, "C#");
    }

    @Override
    public List<String> getFileExtensions() {
        // List.of returns an immutable list, so callers cannot add extensions to it.
        return List.of("cs");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new CSharpLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 8 and 9, and any other unlisted type, match no arm and are left unstyled. A
            // token of type 10 or 11 is added as COMMENT.
            case 1 -> rules.add(token, TokenStyle.PREPROCESSOR);
            case 2 -> rules.add(token, TokenStyle.STRING);
            case 3 -> rules.add(token, TokenStyle.LITERAL);
            case 4 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 5 -> rules.add(token, TokenStyle.TYPE);
            case 6 -> rules.add(token, TokenStyle.KEYWORD);
            case 7 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 10, 11 -> rules.add(token, TokenStyle.COMMENT);
        }
    }
}
