package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The place of an embedded editor in its host page: the layouts joined to it give one column the same width, so the
 * editor's labels line up with the page's.
 */
public final class PageHost {

  private final List<LayoutBuilder> layouts = new ArrayList<>();
  private final List<Integer> columns = new ArrayList<>();

  void join(@NotNull LayoutBuilder layout, int column) {
    layouts.add(layout);
    columns.add(column);
  }

  int getWidth() {
    int width = 0;
    for (int i = 0; i < layouts.size(); i++) {
      width = Math.max(width, layouts.get(i).getNaturalWidth(columns.get(i)));
    }
    return width;
  }
}
