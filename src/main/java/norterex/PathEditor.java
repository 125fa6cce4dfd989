package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A directory field: a {@link PathChooser} whose Choose button opens a directory dialog, with a hint below. It takes
 * part in the page only while enabled (its option selected).
 */
public final class PathEditor extends Composite {

  private final PathChooser chooser;
  private final ListEditor editor;

  private PathEditor(@NotNull String label, @Nullable Path path, @Nullable String hint, @NotNull String title, @NotNull FileChooserFactory dialog, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    setLayout(layout);
    chooser = new PathChooser(label, ChooserOptions.create(dialog, new InitialPath(path != null ? path.toString() : null), title), this);
    chooser.init();
    chooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    editor = (ListEditor) chooser.getEditor();
    ((GridData) editor.getControl().getLayoutData()).widthHint = 360;
    if (hint != null) {
      LabelFactory.createLabel(hint, ThreadChecker.getTheme().getHintFont(), this);
    }
  }

  @NotNull
  public static PathEditor create(@NotNull String label, @Nullable Path path, @NotNull CloneLocation location, @NotNull String hint,
                                  @NotNull FileChooserFactory chooser, @NotNull ProcessContext context, @NotNull Composite parent) {
    return new PathEditor(label, path, hint, label, (shell, title, start) -> chooser.choose(shell, title, start != null ? start : location.getDirectory()), parent);
  }

  @NotNull
  public static PathEditor create(@NotNull String label, @NotNull String hint, @NotNull CloneLocation location, @NotNull ProcessContext context, @NotNull Composite parent) {
    return create(label, null, location, hint, FileChooserFactory.DIRECTORY, context, parent);
  }

  /**
   * The field of the Add or Create dialog, offering the recent repositories; while it is empty, Choose starts beside
   * the repository the store has added last.
   */
  @NotNull
  public static PathEditor create(@NotNull String title, @NotNull List<String> items, @NotNull RecentList store, @NotNull String label,
                                  @NotNull RepositoryFactory factory, @NotNull Shell shell, @NotNull Composite parent) {
    final PathEditor field = new PathEditor(label, null, null, title, (owner, dialogTitle, start) -> FileChooserFactory.DIRECTORY.choose(
      shell, dialogTitle, start != null || store.getAll().isEmpty() ? start : Path.of(store.getAll().get(0)).getParent()), parent);
    field.editor.setItems(items, "");
    return field;
  }

  @NotNull
  public ListEditor getControl() {
    return editor;
  }

  @Nullable
  public Path getPath() {
    return chooser.getPath();
  }

  public void setPath(@NotNull Path path) {
    chooser.setPath(path);
  }

  /**
   * @return whether the field's option is the chosen one
   */
  public boolean isSelected() {
    return getEnabled();
  }

  @NotNull
  public Control getFocusControl() {
    return editor.getControl();
  }

  /**
   * The page checks the field's first value once the bindings apply.
   */
  public void bind(@NotNull ControlBinder bindings) {
    bindings.bind(() -> editor.getControl().notifyListeners(SWT.Modify, new Event()));
  }

  public void addListener(@NotNull Consumer<EditorControl> listener) {
    chooser.addChangeListener(listener);
  }
}
