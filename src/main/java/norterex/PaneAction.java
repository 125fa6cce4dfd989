package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action of the merge editor that copies lines of a source pane over lines of a target pane.
 */
abstract class PaneAction extends AbstractAction {

  final SourcePane sourcePane;
  final SourcePane targetPane;
  private final String titleSuffix;

  PaneAction(@NotNull SourcePane sourcePane, @NotNull SourcePane targetPane, @NotNull String titleSuffix) {
    this.sourcePane = sourcePane;
    this.targetPane = targetPane;
    this.titleSuffix = titleSuffix;
  }

  /**
   * @return the editor's text for the action, or null for none
   */
  @Nullable
  protected abstract String getLabel();

  void updateLabel() {
    final String text = Strings.nullToEmpty(getLabel()) + titleSuffix;
    if (text.equals(getText())) {
      return;
    }
    setText(text);
    setDescription(text);
  }

  @Override
  protected boolean isEnabled() {
    return super.isEnabled() && targetPane.isEditable();
  }
}
