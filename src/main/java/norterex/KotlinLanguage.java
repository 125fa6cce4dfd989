/*
 * Describes Kotlin to the highlighter. LanguageId.Kotlin and the "Kotlin" label go to
 * BaseLanguage, and both "kt" and "kts" files are claimed. A KotlinLexer reads the supplied
 * stream, and each token type maps to at most one TokenStyle, including annotation and special.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class KotlinLanguage extends BaseLanguage {
    public KotlinLanguage() {
        super(LanguageId.Kotlin, "Kotlin");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("kt", "kts");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new KotlinLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Types 10 and 11, and any other unlisted type, match no arm and get no style. A
            // type-9 token is added as IDENTIFIER, like type 4.
            case 1 ->  rules.add(token, TokenStyle.STRING);
            case 2 -> rules.add(token, TokenStyle.LITERAL);
            case 3 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 4, 9 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 5 -> rules.add(token, TokenStyle.TYPE);
            case 6 ->rules.add(token, TokenStyle.KEYWORD);
            case 7 ->rules.add(token, TokenStyle.ANNOTATION);
            case 8 ->rules.add(token, TokenStyle.SPECIAL);
            case 12, 13 -> rules.add(token, TokenStyle.COMMENT);
        }
    }
}
