/*
 * Describes Java to the highlighter. LanguageId.Java and the "Java" label go to BaseLanguage,
 * "java" is the claimed extension, and a JavaLexer reads the supplied stream. Token types map to
 * styles including annotation, tag, link and parameter, with at most one style per token.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

final class JavaLanguage extends BaseLanguage {
    public JavaLanguage() {
        super(LanguageId.Java, "Java");
    }

    @Override
    public List<String> getFileExtensions() {
        return List.of("java");
    }

    @Override
    protected Lexer createLexer(CharStream charStream) {
        return new JavaLexer(charStream);
    }

    @Override
    protected void applyTokenStyle(Token token, StyleSink rules) {
        // Maps the lexer's token types to highlighting styles.
        switch (token.getType()) {
            // Twelve types share STRING here, so a token of type 21 is added as STRING. Type 13,
            // listed in no arm, gets no style, and neither does any other unlisted type.
            case 1, 2, 3, 4, 14, 16, 19,
                    21, 24, 28, 29, 30 -> rules.add(token, TokenStyle.STRING);
            case 5, 31 -> rules.add(token, TokenStyle.LITERAL);
            case 6, 32 -> rules.add(token, TokenStyle.PUNCTUATION);
            case 7, 11, 33, 36 -> rules.add(token, TokenStyle.IDENTIFIER);
            case 8, 34 -> rules.add(token, TokenStyle.TYPE);
            case 9, 35 -> rules.add(token, TokenStyle.KEYWORD);
            case 10 -> rules.add(token, TokenStyle.ANNOTATION);
            case 12, 37 -> rules.add(token, TokenStyle.COMMENT);
            case 15, 20, 27 -> rules.add(token, TokenStyle.TAG);
            case 17, 22, 25 -> rules.add(token, TokenStyle.LINK);
            case 18, 23, 26 ->
                    rules.add(token, TokenStyle.PARAMETER);
        }
    }
}
