/*
 * Wraps an SWT StyledText in a ControlPane and gives the merge editor line-based access to it.
 * createControl builds the widget and hooks it up. Line backgrounds come from the editor's colours
 * for this pane's LineModel, text changes go to the pane listener, and focus or caret moves report
 * the pane as focused. Reads and edits work on line indexes. Indexes past the last line are
 * clamped to the end of the text, so edits there append.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;

/**
 * A text pane of the merge editor. Its lines are coloured by the editor from its {@link LineModel}; a change of the
 * text is told to the pane's listener.
 */
final class SourcePane extends ControlPane {

  interface Renderer {
    void render();
  }

  final MergeEditor editor;
  final LineModel lineModel = new LineModel();
  private StyledText text;

  SourcePane(@NotNull MergeEditor editor, @NotNull String name, @NotNull Composite parent, @NotNull PaneListener listener,
             @NotNull PaneSettings settings) {
    // Set before the superclass constructor runs, so the field is already there if that
    // constructor reaches createControl.
    this.editor = editor;
    super(name, parent, PaneLayout.FILL, PaneStyle.HEADER, listener, settings);
    // text is only assigned in createControl, and every other method here dereferences it.
    getControl();
  }

  @Override
  protected Control createControl(@NotNull Composite parent) {
    // The widget is read-only unless the settings are EDITABLE.
    text = new StyledText(parent, SWT.H_SCROLL | SWT.V_SCROLL | (settings == PaneSettings.EDITABLE ? 0 : SWT.READ_ONLY));
    final Font font = new Font(parent.getDisplay(), "Monospace", 10, SWT.NORMAL);
    text.setFont(font);
    // An SWT Font holds a native resource, so each pane's font is disposed together with its
    // widget.
    text.addListener(SWT.Dispose, event -> font.dispose());
    text.addLineBackgroundListener(event -> {
      final int line = text.getLineAtOffset(event.lineOffset);
      // Asks for the one-line range [line, line + 1) and uses its first colour; a null array
      // leaves the default background.
      final Color[] colors = editor.getColors(line, line + 1, lineModel);
      event.lineBackground = colors != null ? colors[0] : null;
    });
    // Fires for every text change, including setContent and the replace methods.
    text.addModifyListener(event -> listener.paneChanged(this));
    text.addListener(SWT.FocusIn, event -> editor.paneFocused(this));
    text.addCaretListener(event -> {
      // Only a caret move in the focused widget counts, so moving the caret by code in another
      // pane does not take the focus.
      if (text.isFocusControl()) {
        editor.paneFocused(this);
      }
    });
    return text;
  }

  @NotNull
  Renderer getRenderer() {
    // A redraw runs the background listener again, so changed line colours show.
    return text::redraw;
  }

  boolean isEditable() {
    return settings == PaneSettings.EDITABLE;
  }

  @NotNull
  String getContent() {
    return text.getText();
  }

  void setContent(@NotNull String content) {
    text.setText(content);
  }

  @NotNull
  List<String> getLines(int start, int end) {
    final List<String> lines = LineDiff.splitLines(getContent());
    return lines.subList(Math.min(start, lines.size()), Math.min(end, lines.size()));
  }

  int getCaretLine() {
    return text.getLineAtOffset(text.getCaretOffset());
  }

  int getCaretColumn() {
    // Caret offset minus the offset of its line's start: caret 27 on a line starting at 20 gives
    // column 7.
    return text.getCaretOffset() - text.getOffsetAtLine(getCaretLine());
  }

  /**
   * @return the lines the selection touches, or the caret's line
   */
  @NotNull
  PaneSelection getSelection() {
    final Point range = text.getSelection();
    final int start = text.getLineAtOffset(range.x);
    return new PaneSelection(this, start, range.y > range.x ? text.getLineAtOffset(range.y - 1) + 1 : start + 1);
  }

  void replaceLines(int start, int end, @NotNull List<String> lines) {
    final int offset = offsetOf(start);
    // Joined without separators, so each element carries its own line end.
    String replacement = String.join("", lines);
    // A last line without a newline gets one unless the range runs to the end of the text, so it
    // does not merge with the line that follows.
    if (!replacement.isEmpty() && !replacement.endsWith("\n") && offsetOf(end) < text.getCharCount()) {
      replacement += "\n";
    }
    text.replaceTextRange(offset, offsetOf(end) - offset, replacement);
  }

  void replaceText(int line, int start, int end, @NotNull String replacement) {
    final int offset = offsetOf(line);
    // start and end are columns within the line.
    text.replaceTextRange(offset + start, end - start, replacement);
  }

  int getTopLine() {
    return text.getTopIndex();
  }

  void setTopLine(int line) {
    text.setTopIndex(line);
  }

  /**
   * @param y relative to the pane, its title included
   */
  int getLineAt(int y) {
    // y counts the pane's header, which the text widget does not include.
    return text.getLineIndex(y - getHeaderHeight());
  }

  int getTopOffset() {
    return text.getTopMargin();
  }

  int getBottomInset() {
    final ScrollBar bar = text.getHorizontalBar();
    // The horizontal bar's height is added only while the bar is visible.
    return text.getBottomMargin() + (bar != null && bar.isVisible() ? bar.getSize().y : 0);
  }

  private int offsetOf(int line) {
    // A line at or past the line count maps to the end of the text.
    return line < text.getLineCount() ? text.getOffsetAtLine(line) : text.getCharCount();
  }
}
