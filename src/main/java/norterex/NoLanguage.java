package norterex;

import org.jetbrains.annotations.NotNull;

class NoLanguage implements SyntaxLanguage {
  NoLanguage() {
  }

  @Override
  public LanguageId getLanguageId() {
    return LanguageId.None;
  }

  @Override
  public @NotNull String getName() {
    return "<none>";
  }

  @Override
  public boolean matches(@NotNull StyleSink sink) {
    // Always false, so this language matches no input.
    return false;
  }
}
