package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Lines {@code [startLine, endLine)} of a pane.
 */
interface PaneState {

  @NotNull
  SourcePane pane();

  int startLine();

  int endLine();
}
