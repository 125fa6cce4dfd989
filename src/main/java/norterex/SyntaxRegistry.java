/*
 * Maps a file name or a language id to one of a fixed set of syntax definitions, falling back to
 * SyntaxLanguage.NONE when none matches. Each registry makes its own instance of every language.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SyntaxRegistry {
  private final List<BaseLanguage> languages = List.of(
      new CSharpLanguage(), new DartLanguage(), new ErbLanguage(), new ForthLanguage(), new GoLanguage(),
      new GroovyLanguage(), new HtmlLanguage(), new InnoSetupLanguage(), new JavaLanguage(), new JavaScriptLanguage(),
      new JsonLanguage(), new KotlinLanguage(), new LuaLanguage(), new MarkdownLanguage(), new MumpsLanguage(),
      new NimLanguage(), new ObjectiveCLanguage(), new OdinLanguage(), new PascalLanguage(), new PerlLanguage(),
      new RubyLanguage(), new RustLanguage(), new ScalaLanguage(), new ShellScriptLanguage(), new SqlLanguage(),
      new SwiftLanguage(), new TomlLanguage(), new VLanguage(), new VerilogLanguage(), new Vhdl93Language(),
      new X86AsmLanguage(), new XmlLanguage(), new YamlLanguage(), new ZigLanguage());

  /**
   * The first language in list order whose supportsFile accepts the name wins, so the list order
   * settles names that two languages both claim.
   */
  public @NotNull SyntaxLanguage getLanguage(@NotNull String fileName) {
    for (BaseLanguage language : languages) {
      if (language.supportsFile(fileName)) {
        return language;
      }
    }
    return SyntaxLanguage.NONE;
  }

  /**
   * Ids compare by identity, and the first match in list order is returned.
   */
  public @NotNull SyntaxLanguage getLanguage(@NotNull LanguageId languageId) {
    for (BaseLanguage language : languages) {
      if (language.getLanguageId() == languageId) {
        return language;
      }
    }
    return SyntaxLanguage.NONE;
  }
}
