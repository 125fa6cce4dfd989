/*
 * Contract every highlightable language meets; NONE is one shared NoLanguage that matches nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SyntaxLanguage {
  SyntaxLanguage NONE = new NoLanguage();

  LanguageId getLanguageId();

  @NotNull
  String getName();

  boolean matches(@NotNull StyleSink sink);
}
