/*
 * A wizard page for cloning a repository lets the user pick the local target directory, checks it,
 * and on finish writes the result to both the wizard model and the stored settings. createControl
 * builds the path editor and fills it from the settings, then registers this page as that editor's
 * checker, so checkEditor rejects an empty path. finish works out the final directory: a missing
 * folder is created, and an existing non-empty folder that is not a repository gets a child folder
 * named after the remote URL. Any failure is reported and super.finish is skipped. createControl
 * must run before the other methods because they use pathField.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CloneLocalDirectoryPage extends WizardPage
  implements EditorChecker {

  private final CloneLocation context;
  private final CloneSettings pathModel;
  private final ProcessContext errorHandler;

  /**
   * Assigned in createControl and null until then.
   */
  private PathEditor pathField;

  public CloneLocalDirectoryPage( @NotNull CloneLocation context, @NotNull CloneSettings pathModel, @NotNull CloneWizardModel model, @NotNull ProcessContext errorHandler ) {
    super("Local Directory", model);
    this.context = context;
    this.pathModel = pathModel;
    this.errorHandler = errorHandler;
  }

  @Override
  public void checkEditor( @NotNull EditorControl editorControl ) throws ValidationException {
    // Only the path editor is checked; any other control passes.
    if (editorControl == pathField.getControl() && pathField.getPath() == null) {
      throw new ValidationException("Please select an empty, local directory for the new repository.");
    }
  }

  @Override
  public String getDescription() {
    return "Specify the local directory for the new repository.";
  }

  @Override
  public @NotNull Control createControl( @NotNull Composite parent ) {
    Composite control = CompositeUtils.createComposite(parent);

    pathField = PathEditor.create(CloneTexts.getDirectoryLabel(), CloneTexts.getDirectoryHint(), context, errorHandler, control);

    setDirectory(pathModel.getPath());

    registerEditors(getEditorRegistry());

    ControlBinder bindings = ControlBinder.create();
    pathField.bind(bindings);
    bindings.update();

    LinkPanel.create(control).add(pathField);

    return control;
  }

  @Override
  public void finish() {
    Path directory;

    try {
      directory = pathField.getPath();
      if (directory == null) {
        // Returns without any report; an empty field is flagged through checkEditor instead.
        return;
      }

      if (Files.exists(directory)) {
        if (!isEmptyDirectory(directory)) {
          if (Repository3.isRepository(directory, ConfigScope2.DEFAULT)) {
            throw new ValidationException(pathField.getControl().getControl(), "sgCloneDirectoryIsGitRepository", "The selected directory is a Git repository.", "Please select an empty, local directory for the new repository.");
          }

          // a non-empty directory is used as parent of a subdirectory named after the repository
          String repositoryName = extractDirectoryName(((CloneWizardModel)getModel()).getUrl());
          Path childDirectory = repositoryName != null ? FileUtil.resolve(directory, repositoryName) : directory;
          // If resolve gives null, the chosen non-empty directory is kept, so the emptiness check
          // below rejects it.
          directory = childDirectory != null ? childDirectory : directory;

          // A child folder that does not exist yet is accepted here without being created.
          if (Files.exists(directory) && !isEmptyDirectory(directory)) {
            throw new ValidationException(pathField.getControl().getControl(), "sgCloneDirectoryIsNotEmpty", "The selected directory is not empty.", "Please select an empty, local directory for the new repository.");
          }
        }
      }
      else {
        if (!FileUtil.createDirectories(directory)) {
          throw new ValidationException(pathField.getControl().getControl(), "sgCloneDirectoryCouldNotBeCreated", "The selected directory could not be created.", "Please verify whether you have the required permissions.");
        }
      }
    }
    catch (ValidationException e) {
      // Returning here skips updating both models and super.finish, so the page stays open for
      // another choice.
      ErrorReporter.report(e, errorHandler);
      return;
    }

    ((CloneWizardModel)getModel()).setDirectory(directory);
    pathModel.setPath(directory);
    super.finish();
  }

  public void setDirectoryName(@Nullable String directoryName) {
    // Replaces only the last segment of the stored path and keeps its parent.
    final Path directory = pathModel.getPath();
    if (directory == null || directoryName == null) {
      return;
    }

    Path path;
    Path parent = directory.getParent();
    // Example: a stored /home/u/old with name "new" gives /home/u/new, while a stored path equal
    // to the user home, or one with no parent, gives USER_HOME/new.
    if (parent != null && !directory.equals(Paths.get(Config.USER_HOME))) {
      path = FileUtil.resolve(parent, directoryName);
    }
    else {
      path = FileUtil.resolve(Config.USER_HOME, directoryName);
    }

    setDirectory(path);
  }

  private void setDirectory(@Nullable Path directory) {
    if (directory == null) {
      return;
    }

    pathField.setPath(directory);

    String text = pathField.getControl().getText();
    // Selects only the trailing folder name, e.g. in "/home/u/app" the last three characters, so
    // typing replaces just that name.
    pathField.getControl().select(text.length() - FileUtil.fileName(directory).length(), text.length());
  }

  private void registerEditors( EditorRegistry registry ) {
    registry.registerCheckingEditor(pathField.getControl(), this);
  }

  private boolean isEmptyDirectory( Path directory ) {
    Collection<Path> list;
    try {
      list = StreamUtil.listDirectory(directory);
    }
    catch (IOException ex) {
      // A directory that cannot be listed counts as empty.
      return true;
    }
    if (list.isEmpty()) {
      return true;
    }
    // on macOS a lone .DS_Store file still counts as empty
    if (PlatformFlags.isMacOs()) {
      // Empty only when the single entry is .DS_Store; any other content makes it non-empty.
      return list.size() == 1 && Objects.equals(FileUtil.fileName(list.iterator().next()), ".DS_Store");
    }
    return false;
  }

  @Nullable
  private String extractDirectoryName( @NotNull RemoteUrl url ) {
    String text = url.format(true);

    // The later of the two separators wins: "a/b\c" yields "c". A URL with no separator returns
    // null, and finish then keeps the chosen directory.
    int idx = Math.max(text.lastIndexOf("/"), text.lastIndexOf("\\"));
    if (idx == -1) {
      return null;
    }

    return Strings.sanitize(text.substring(idx + 1));
  }

}
