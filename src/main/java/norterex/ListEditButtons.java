/*
 * Builds a column of Add, Edit and Remove buttons plus one button per given action, and ties them
 * to a table viewer. Add and Edit hand over to the ListEditHandler, while Remove deletes the
 * selected item from the viewer's items. Table selections enable or disable Edit and Remove, and a
 * default selection (double click) edits. createControl must run before init, which registers the
 * buttons it created.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The Add, Edit and Remove buttons beside a table; a double click edits too.
 */
public final class ListEditButtons implements EditorHost {

  private final TableViewerModel viewer;
  private final ListEditHandler handler;
  /**
   * Every button created, the three own ones first and then one per action; init registers them
   * all.
   */
  private final List<Button> buttons = new ArrayList<>();
  private Button editButton;
  private Button removeButton;

  public ListEditButtons(@NotNull TableViewerModel viewer, @NotNull ListEditHandler handler) {
    this.viewer = viewer;
    this.handler = handler;
  }

  @NotNull
  public Control createControl(@NotNull List<AbstractAction> actions, @NotNull Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    panel.setLayout(layout);
    // The handler gets the current selection and the viewer's select method to call.
    createButton("Add...", panel).addListener(SWT.Selection, event -> handler.add(this, viewer.getSelection(), viewer::select));
    editButton = createButton("Edit...", panel);
    editButton.addListener(SWT.Selection, event -> edit());
    removeButton = createButton("Remove", panel);
    // Removes only the single object the viewer reports as selected.
    removeButton.addListener(SWT.Selection, event -> viewer.getItems().remove(viewer.getSelection()));
    for (AbstractAction action : actions) {
      buttons.add(ButtonFactory.create(action, panel));
    }
    viewer.getTable().getControl().addListener(SWT.Selection, event -> updateButtons());
    viewer.getTable().getControl().addListener(SWT.DefaultSelection, event -> edit());
    // Sets the initial state, since no selection event has fired yet; with nothing selected both
    // buttons start disabled.
    updateButtons();
    return panel;
  }

  public void init(@NotNull PageContext page) {
    buttons.forEach(page::addControl);
  }

  @NotNull
  public TableViewerModel getViewer() {
    return viewer;
  }

  private void edit() {
    final Object selection = viewer.getSelection();
    if (selection != null) {
      // The viewer is refreshed through the passed callback once the handler reports a change.
      handler.edit(selection, this, viewer::refresh);
    }
  }

  private void updateButtons() {
    final boolean selected = viewer.getSelection() != null;
    editButton.setEnabled(selected);
    removeButton.setEnabled(selected);
  }

  @NotNull
  private Button createButton(@NotNull String text, @NotNull Composite parent) {
    final Button button = new Button(parent, SWT.PUSH);
    button.setText(text);
    button.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    buttons.add(button);
    return button;
  }
}
