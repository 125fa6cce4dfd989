/*
 * Implements a wizard page that asks for a local directory and turns it into a repository path to
 * open or create. createControl builds the path editor and registers this page as its checker, so
 * each edit re-runs checkEditor through the editor registry. onOk tries these in order: nested
 * repositories reported for the path, a Git directory found from it, rejection of a non-directory,
 * rejection of an SVN working copy, and finally confirmed creation. The direct branches end in
 * finishOpen, which records the path and new-flag that callers read afterwards through
 * getOpenedPath and isOpenedNew.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.syntevo.norterex.Icons;
import com.syntevo.norterex.Menus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class AddRepositoryOperation extends WizardPage implements EditorChecker {
  private final RecentList repositoryStore;
  private final RecentList recentRepositories;
  private final ProcessCommand gitInfo;
  private final MenuItems menuItems;
  private final RepositoryFactory repositoryFactory;

  private PathEditor pathChooser;
  /**
   * Re-runs every registered check whenever the path editor reports a change, so validation errors
   * follow the typed path.
   */
  private final Consumer<EditorControl> pathListener = editor -> getEditorRegistry().check();
  /**
   * Stays null, and openedNew stays false, until finishOpen accepts a path.
   */
  private Path openedPath;
  private boolean openedNew;

  public AddRepositoryOperation(@NotNull ProcessCommand gitInfo,
                                @NotNull RecentList repositoryStore,
                                @NotNull RecentList recentRepositories,
                                @NotNull MenuItems menuItems,
                                @NotNull RepositoryFactory repositoryFactory,
                                @NotNull ProcessContext context) {
    super(
      SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE,
      "sgOpenRepository",
      "Add existing or create new repository",
      "Specify the local Git repository to open. To create a new repository, specify an empty directory.",
      Icons.getRepositoryIcon(),
      context
    );
    this.gitInfo = gitInfo;
    this.repositoryStore = repositoryStore;
    this.recentRepositories = recentRepositories;
    this.menuItems = menuItems;
    this.repositoryFactory = repositoryFactory;

    setTitle(RepositoryDialogs.getDialogId());
  }

  @Override
  public void checkEditor(@NotNull EditorControl editor) throws ValidationException {
    // Only the path editor's control is checked; a null path and a relative path both fail with
    // the same message.
    if (editor == pathChooser.getControl()) {
      final Path path = pathChooser.getPath();
      if (path == null || !path.isAbsolute()) {
        throw new ValidationException("Please specify the root directory of a Git repository.");
      }
    }
  }

  @NotNull
  @Override
  protected Control createControl(@NotNull Composite parent) {
    final Composite composite = CompositeUtils.createComposite(parent);

    pathChooser =
      PathEditor.create(RepositoryDialogs.getTitle(), recentRepositories.getAll(), repositoryStore,
        RepositoryDialogs.getLabel(),
        repositoryFactory, getShell(),
        composite);
    PanelLayout.layout(composite)
      .setContent(FormBuilder.of(composite)
        .add(pathChooser));

    // Ties the editor's control to checkEditor; the listener added next triggers those checks on
    // each change.
    getEditorRegistry().registerCheckingEditor(pathChooser.getControl(), this);
    pathChooser.addListener(pathListener);

    return composite;
  }

  @Override
  protected void onOk() {
    final Path openPath = pathChooser.getPath();
    if (openPath == null) {
      return;
    }

    // Nested repositories take precedence over the plain Git lookup. With more than one, the first
    // entry is offered as inner and the last as outer, so a list of three offers only its first
    // and last entries.
    final List<Path> nestedRepos = NestedRepositories.find(openPath, repositoryFactory);
    if (nestedRepos.size() > 0) {
      if (nestedRepos.size() > 1) {
        final Path inner = Lists.first(nestedRepos);
        final Path outer = Lists.last(nestedRepos);

        final QuestionDialog dialog = new QuestionDialog("sgOpenRepositoryOuterOrInner",
          RepositoryDialogs.getDialogId(),
          "Do you want to open the outer or inner repository?",
          "At the specified path nested repositories were found."
            + "\nInner repository: " + PathUtil.toDisplayString(inner)
            + "\nOuter repository: " + PathUtil.toDisplayString(outer),
          "Inner Repository", "Outer Repository", true, false, getProcessContext());

        dialog.open(new InnerOuterListener(this, inner, outer));
      } else {
        // A single nested repository is opened directly as an existing one, with no question
        // asked.
        finishOpen(Lists.last(nestedRepos), false);
      }
      // Returns in both nested cases, so the Git lookup and creation steps below never run when
      // nested repositories are reported.
      return;
    }

    Path gitDir;
    // InvalidRepositoryException means no repository was found and falls through to the creation
    // checks; any other RepoException aborts with an error dialog.
    try {
      gitDir = Repository3.findGitDir(openPath, ProcessCommand.configFor(gitInfo.getExecutablePath()));
    } catch (InvalidRepositoryException e) {
      gitDir = null;
    } catch (RepoException e) {
      Dialogs.showError("sgOpenRepositoryInvalid", RepositoryDialogs.getDialogId(),
        "Can't open Git repository '" + openPath + "'.",
        "The repository seems to be invalid. Details:\n\n" + e.getMessage(), false, getProcessContext());
      return;
    }
    if (gitDir != null) {
      finishOpen(gitDir, false);
      return;
    }

    // An existing regular file cannot become a repository root; a path that does not exist yet
    // passes this test and may still be created.
    if (Files.exists(openPath) && !Files.isDirectory(openPath)) {
      setError("Please specify the root directory of a Git repository.", true);
      return;
    }

    if (SvnSupport.isWorkingCopy(openPath)) {
      Dialogs.showError("sgOpenRepositorySvnWorkingCopy", RepositoryDialogs.getDialogId(),
        "Can't open SVN working copy, please re-clone with " + Product.getName() + ".",
        "You are trying to open an existing SVN working copy which is not possible with " + Product.getName() + "."
          + " Instead, please use " + menuItems.getMenuItemName(Menus.CLONE_REPOSITORY) + " to create a Git clone"
          + " of your SVN repository (i.e. a working copy based on Git instead of SVN).",
        false, getProcessContext());
      return;
    }

    // Creation is the last resort, and finishOpen runs with isNew true only from this confirmation
    // callback.
    NestedRepositories.confirmCreate(openPath, getShell(), () -> finishOpen(openPath, true));
  }

  public Path getOpenedPath() {
    return openedPath;
  }

  public boolean isOpenedNew() {
    return openedNew;
  }

  /**
   * Sets the result fields and the recent list before super.onOk(), so they are already in place
   * when the base page completes.
   */
  void finishOpen(Path repositoryPath, boolean isNew) {
    openedPath = repositoryPath;
    openedNew = isNew;
    recentRepositories.add(repositoryPath);
    super.onOk();
  }
}
