/*
 * Pairs a caption Label with a Text field, both created in the same parent;
 * LayoutBuilder.addLabeled places the two controls two columns apart. The field's text can be read
 * raw, or trimmed with a blank value turned into null. Setting the text accepts null.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabeledTextField implements EditorControl {

  private final Label label;
  private final Text text;
  private final boolean optional;

  public LabeledTextField(@NotNull String label, boolean optional, @NotNull Composite parent) {
    // Defaults to a single-line field with a border.
    this(label, optional, SWT.SINGLE | SWT.BORDER, parent);
  }

  LabeledTextField(@NotNull String label, boolean optional, int style, @NotNull Composite parent) {
    // The label is created before the text, so it comes first in the parent's child order; a colon
    // is appended to the caption.
    this.label = new Label(parent, SWT.NONE);
    this.label.setText(label + ":");
    this.text = new Text(parent, style);
    this.optional = optional;
  }

  @NotNull
  public String getText() {
    return text.getText();
  }

  @Nullable
  public String getTextOrNull() {
    // Input that is only whitespace counts as empty, e.g. "  " gives null, while getText returns
    // it unchanged.
    final String value = text.getText().trim();
    return value.isEmpty() ? null : value;
  }

  public void setText(@Nullable String value) {
    // null clears the field, since SWT's Text.setText rejects null.
    text.setText(value != null ? value : "");
  }

  public void setEditable(boolean editable) {
    text.setEditable(editable);
  }

  public void setInput(@NotNull PageContext page) {
    page.addControl(text);
  }

  /**
   * Gives the field a menu to copy its text or select all of it.
   */
  public void setContext(@NotNull ProcessContext context) {
    // Each call builds a new menu and sets it as the field's menu, replacing any earlier one.
    final Menu menu = new Menu(text);
    final MenuItem copy = new MenuItem(menu, SWT.PUSH);
    copy.setText("Copy");
    copy.addListener(SWT.Selection, event -> text.copy());
    final MenuItem selectAll = new MenuItem(menu, SWT.PUSH);
    selectAll.setText("Select All");
    selectAll.addListener(SWT.Selection, event -> text.selectAll());
    text.setMenu(menu);
  }

  /**
   * The flag is only stored here; nothing in this class checks it.
   */
  public boolean isOptional() {
    return optional;
  }

  @NotNull
  @Override
  public Text getControl() {
    return text;
  }

  @NotNull
  Label getLabel() {
    return label;
  }
}
