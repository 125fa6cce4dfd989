/*
 * Builds a three-column row of label, editable list field and Choose... button; the field's text
 * is the value, read by getPath and written by setPath, browsing or typing. Browsing fills the
 * field from the options' own chooser when one is set, otherwise from an SWT open-file dialog.
 */
package norterex;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A labelled path field with a button that opens the file dialog.
 */
public final class PathChooser extends Composite {

  private final ChooserOptions options;
  private final Label label;
  private final ListEditor editor;

  PathChooser(@NotNull String name, @NotNull ChooserOptions options, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    this.options = options;
    setLayout(new GridLayout(3, false));
    label = new Label(this, SWT.NONE);
    label.setText(name + ":");
    editor = new ListEditor(this);
    editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    final Button browse = new Button(this, SWT.PUSH);
    browse.setText("Choose...");
    browse.addListener(SWT.Selection, event -> browse());
  }

  @NotNull
  public static PathChooser create(@NotNull String name, @NotNull ChooserOptions options, @NotNull ProcessContext context, @NotNull Composite parent) {
    return new PathChooser(name, options, parent);
  }

  public void init() {
    // Starts the field with no list items and the options' initial path.
    editor.setItems(List.of(), options.initialPath.path);
  }

  public void addChangeListener(@NotNull Consumer<EditorControl> listener) {
    // Fires on every change to the field's text, including setPath and a browse result, not just
    // typing.
    editor.getControl().addListener(SWT.Modify, event -> listener.accept(editor));
  }

  @NotNull
  public ChooserOptions getPathFormatter() {
    return options;
  }

  @NotNull
  public EditorControl getEditor() {
    return editor;
  }

  @Nullable
  public Path getPath() {
    // Blank text and text the file system can't parse both give null, so callers can't tell the
    // two apart.
    final String text = editor.getText().trim();
    try {
      return text.isEmpty() ? null : Path.of(text);
    }
    catch (InvalidPathException e) {
      return null;
    }
  }

  public void setPath(@Nullable Path path) {
    editor.getControl().setText(path != null ? path.toString() : "");
  }

  public void setStyle(@NotNull Style style) {
    // Only the row and its label take the background; the field and button keep theirs.
    setBackground(style.background);
    label.setBackground(style.background);
  }

  @NotNull
  public Control getControl() {
    return editor.getControl();
  }

  private void browse() {
    // A custom chooser takes over entirely, getting the current path as its start; the filter and
    // start folder below apply only to the file dialog.
    if (options.chooser != null) {
      final String chosen = options.chooser.choose(getShell(), options.title, getPath());
      if (chosen != null) {
        editor.getControl().setText(chosen);
      }
      return;
    }
    final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
    dialog.setText(options.title);
    if (options.filter != null) {
      dialog.setFilterNames(new String[]{options.filter.name});
      dialog.setFilterExtensions(new String[]{options.filter.pattern});
    }
    final Path current = getPath();
    // The dialog opens in the current path's folder; a bare name with no parent leaves the
    // dialog's default.
    if (current != null && current.getParent() != null) {
      dialog.setFilterPath(current.getParent().toString());
    }
    final String chosen = dialog.open();
    // A cancelled dialog returns null and leaves the text untouched.
    if (chosen != null) {
      editor.getControl().setText(chosen);
    }
  }
}
