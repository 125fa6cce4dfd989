package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Where an edited text is saved.
 */
public interface ContentSink {

  @NotNull
  SinkInfo getInfo();

  /**
   * Writes the text as the content of {@code path}, its line breaks written by {@code writer}.
   */
  void write(@NotNull ContentPath path, @NotNull LineSeparatorWriter writer) throws IOException;
}
