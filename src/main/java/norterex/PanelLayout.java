/*
 * Lays out a form in a panel, then sets the panel's grid margins to 10 pixels horizontally and
 * vertically.
 */
package norterex;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * The layout of a dialog's panel: its rows with the dialog's margins.
 */
final class PanelLayout {

  private final Composite panel;

  private PanelLayout(@NotNull Composite panel) {
    this.panel = panel;
  }

  @NotNull
  static PanelLayout layout(@NotNull Composite panel) {
    return new PanelLayout(panel);
  }

  void setContent(@NotNull FormBuilder content) {
    content.layout();
    // The panel must carry a GridLayout once the form is laid out; any other layout makes this
    // cast throw ClassCastException.
    final GridLayout layout = (GridLayout) panel.getLayout();
    layout.marginWidth = 10;
    layout.marginHeight = 10;
  }
}
