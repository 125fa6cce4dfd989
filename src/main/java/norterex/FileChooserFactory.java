package norterex;

import java.nio.file.Path;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the dialog a path field's Choose button shows.
 */
public interface FileChooserFactory {

  FileChooserFactory DIRECTORY = (shell, title, start) -> {
    final DirectoryDialog dialog = new DirectoryDialog(shell);
    dialog.setText(title);
    if (start != null) {
      dialog.setFilterPath(start.toString());
    }
    return dialog.open();
  };

  /**
   * @return the chosen path, or null if cancelled
   */
  @Nullable
  String choose(@NotNull Shell shell, @NotNull String title, @Nullable Path start);
}
