/*
 * Puts a FilterBar in a real SWT shell and checks that the show action swaps the repository label
 * for the filter field and hide button, and that hiding swaps them back and sends an empty filter.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterBarTest {

  @Test
  void showAndHideActionsToggleTheFilterField() {
    final Display display = ThreadChecker.getDisplay();
    try {
      final Shell shell = new Shell(display);
      shell.setLayout(new FillLayout());
      final List<String> typed = new ArrayList<>();
      // typed::add records each text the bar hands to its callback, so the test can check both the
      // typed filter and the empty string that follows the hide.
      final FilterBar bar = new FilterBar(shell, "repo", typed::add);
      shell.setSize(600, 60);
      shell.open();
      assertTrue(bar.repoLabel.getVisible());
      assertFalse(bar.filterField.getVisible());

      bar.showAction.run();
      assertTrue(bar.filterField.getVisible() && bar.hideButton.getVisible());
      assertFalse(bar.repoLabel.getVisible());
      // The hide button must sit flush against the field's right edge: its x equals the field's x
      // plus the field's width.
      assertEquals(bar.hideButton.getBounds().x, bar.filterField.getBounds().x + bar.filterField.getBounds().width);
      bar.filterField.setText("ma");
      assertEquals(List.of("ma"), typed);

      // notifyListeners fires the Selection event directly, as a click would, so no real mouse
      // input is needed.
      bar.hideButton.notifyListeners(SWT.Selection, new Event());
      assertFalse(bar.filterField.getVisible() || bar.hideButton.getVisible());
      assertTrue(bar.repoLabel.getVisible());
      assertEquals(List.of("ma", ""), typed);
    }
    finally {
      // Disposing in finally releases the display even when an assertion above fails.
      display.dispose();
    }
  }
}
