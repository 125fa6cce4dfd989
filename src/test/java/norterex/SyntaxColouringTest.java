/*
 * Checks that SyntaxRegistry finds a language by file path or by LanguageId, and that each
 * language styles text into the expected tokens. colour runs a language over a text through a
 * StyleSink and collects one "STYLE text" entry per styled token. It also asserts that matches
 * returns true exactly when the language is not NONE. Further tests run every language's sample,
 * check one invalid escape, and map each language's last file extension back to the same instance.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.junit.jupiter.api.Test;

class SyntaxColouringTest {
  private final SyntaxRegistry registry = new SyntaxRegistry();

  private static List<String> colour(SyntaxLanguage language, String text) {
    final List<String> styled = new ArrayList<>();
    final boolean coloured = language.matches(new StyleSink() {
      @Override
      public String getText() {
        return text;
      }

      @Override
      public void add(Token token, TokenStyle style) {
        styled.add(style + " " + token.getText());
      }
    });
    assertEquals(language != SyntaxLanguage.NONE, coloured);
    return styled;
  }

  @Test
  void coloursJavaAndMarkdownFiles() {
    // In Java, int is styled as TYPE, but String is only an IDENTIFIER. Whitespace is never
    // reported.
    assertEquals(List.of("KEYWORD class", "IDENTIFIER A", "PUNCTUATION {", "COMMENT // c", "TYPE int", "IDENTIFIER n",
                         "PUNCTUATION =", "LITERAL 42", "PUNCTUATION ;", "IDENTIFIER String", "IDENTIFIER s", "PUNCTUATION =",
                         "STRING \"x\"", "PUNCTUATION ;", "PUNCTUATION }"),
                 colour(registry.getLanguage("src/A.java"), "class A { // c\n  int n = 42; String s = \"x\"; }"));
    // The upper-case extension still finds Markdown. Plain prose is not reported, and only the "-
    // " marker of the list item is styled.
    assertEquals(List.of("TITLE # Title", "CODE `code`", "STYLED_TEXT *em*", "COMMENT <!-- note -->", "LIST - "),
                 colour(registry.getLanguage("README.MD"), "# Title\nText, `code` and *em*.\n<!-- note -->\n- item\n"));
    // A .txt path gets NONE, so even Markdown-like text yields no tokens.
    assertEquals(List.of(), colour(registry.getLanguage("notes.txt"), "# Title"));
  }

  @Test
  void samplesColourWithoutInvalidTokens() {
    for (LanguageId id : LanguageId.values()) {
      final SyntaxLanguage language = registry.getLanguage(id);
      final List<String> styled = colour(language, LanguageSamples.sampleFor(id));
      // A sample yields tokens exactly when its language is not NONE, and no sample may contain an
      // INVALID token.
      assertEquals(language == SyntaxLanguage.NONE, styled.isEmpty(), id.name());
      assertFalse(styled.stream().anyMatch(s -> s.startsWith("INVALID")), id.name());
    }
    // The unknown escape \q inside a TOML string is reported as INVALID.
    assertTrue(colour(registry.getLanguage(LanguageId.TOML), "s = \"bad \\q\"").contains("INVALID \\q"));
  }

  @Test
  void everyLanguageIsFoundByItsExtension() {
    int count = 0;
    for (LanguageId id : LanguageId.values()) {
      if (registry.getLanguage(id) instanceof BaseLanguage language) {
        // The last extension each language lists must lead back to that same instance.
        assertSame(language, registry.getLanguage("dir/file." + language.getFileExtensions().getLast()), id.name());
        count++;
      }
    }
    // Pins the number of ids backed by a BaseLanguage, so adding or removing one needs this count
    // changed.
    assertEquals(34, count);
  }
}
