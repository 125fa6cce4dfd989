package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text of one table cell, in pieces that may have their own colour.
 */
public final class TableCell implements Output {

  final List<String> texts = new ArrayList<>();
  final List<ThemeColor> colors = new ArrayList<>();

  public void append(@NotNull String text) {
    appendColored(text, null);
  }

  public void appendColored(@NotNull String text, @Nullable ThemeColor color) {
    texts.add(text);
    colors.add(color);
  }

  @Override
  public void write(@NotNull String text) {
    append(text);
  }

  @NotNull
  String getText() {
    return String.join("", texts);
  }
}
