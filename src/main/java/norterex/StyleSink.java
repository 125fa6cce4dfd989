/*
 * Receives style assignments for tokens of the text it supplies.
 */
package norterex;

import org.antlr.v4.runtime.Token;
import org.jetbrains.annotations.NotNull;

public interface StyleSink {
  @NotNull
  String getText();

  void add(@NotNull Token token, @NotNull TokenStyle style);
}
