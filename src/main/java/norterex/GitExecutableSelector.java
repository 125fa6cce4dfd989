/*
 * Builds and drives a panel where the user picks a Git executable and sees its version.
 * createPanel must run first, because it creates the path chooser and version label that most
 * other methods use. Path changes call checkVersion, which skips a repeat of the last path and any
 * file not named like the platform's git binary, then submits a VersionCheckTask through a
 * SerialExecutor wrapping the given executor. showVersion renders a version against the minimum
 * and recommended versions. The updating flag suppresses checks while applySearchResults replaces
 * the list items.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import com.syntevo.norterex.Icons;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel for selecting the Git executable; shows the version of the selected executable.
 */
public final class GitExecutableSelector {

  /**
   * When false, the checkbox is never created and stays null, so the checkbox methods return false
   * or null or do nothing.
   */
  private final boolean allowSystemGit;
  final Executor executor;
  private final SerialExecutor serialExecutor;

  private PathChooser pathChooser;

  CLabel versionLabel;
  @Nullable
  private CheckBox systemGitCheckbox;

  /**
   * True only during applySearchResults, so change notifications raised by setItems return early
   * from checkVersion instead of starting checks.
   */
  private boolean updating;
  /**
   * Last path submitted for a version check; choosing the same path again returns without
   * resubmitting.
   */
  private Path lastPath;

  public GitExecutableSelector(boolean allowSystemGit, Executor executor) {
    this.allowSystemGit = allowSystemGit;
    this.executor = executor;
    serialExecutor = new SerialExecutor(executor);
  }

  /**
   * A null path is shown as empty text. The cast requires the chooser's editor to be a ListEditor,
   * and the finally block resets updating even if setItems throws.
   */
  public void applySearchResults(@Nullable Path path, List items) {
    updating = true;
    try {
      String displayedPath = "";
      if (path != null) {
        displayedPath = pathChooser.getPathFormatter().format(path);
      }
      final ListEditor editor = (ListEditor) pathChooser.getEditor();
      editor.setItems(items, displayedPath);
    } finally {
      updating = false;
    }
  }

  /**
   * Null means no path was entered, which callers must tell apart from an invalid path, since an
   * invalid path throws instead.
   */
  @Nullable
  public Path getGitPath() throws ExecutableException {
    return validateExecutable(pathChooser, "Please specify the 'git' executable.");
  }

  public boolean isSystemGitSelected() {
    return systemGitCheckbox != null && systemGitCheckbox.isSelected();
  }

  public void setSystemGitSelected(final boolean isSelected) {
    if (systemGitCheckbox != null) {
      systemGitCheckbox.setSelected(isSelected);
    }
  }

  public EditorControl getEditor() {
    return pathChooser.getEditor();
  }

  @Nullable
  public CheckBox getSystemGitCheckbox() {
    return systemGitCheckbox;
  }

  @NotNull
  public LayoutBuilder createPanel(final String preselectedGitExecutablePath,
                                   final ProcessContext context, @Nullable Listener searchListener,
                                   @NotNull Composite parent) {
    // On Windows browsing is limited to *.exe files; other platforms get no filter.
    FileFilter fileFilter = null;
    if (PlatformFlags.isWindows()) {
      fileFilter = new FileFilter("Executables (*.exe)", "*.exe");
    }

    final InitialPath initialPath = new InitialPath(preselectedGitExecutablePath);
    pathChooser = PathChooser.create(PreferenceStrings.getName(), ChooserOptions.create(fileFilter, initialPath, "Select Git Executable"), context, parent);
    pathChooser.init();
    // Every change in the chooser leads to checkVersion, which decides whether a version query is
    // needed.
    pathChooser.addChangeListener(editor -> checkVersion());

    versionLabel = new CLabel(parent, SWT.LEFT);
    versionLabel.setImage(Icons.getOkIcon());
    versionLabel.setText("Version");
    versionLabel.setFont(ThreadChecker.getTheme().getDefaultFont());
    // Hidden until showVersion receives a non-null version string.
    versionLabel.setVisible(false);

    systemGitCheckbox = allowSystemGit
      ? new CheckBox("Use pre-installed (\"system\") Git-Flow*", parent)
      : null;

    Control searchLink = null;
    if (searchListener != null) {
      searchLink = createSearchLink("<a href=\"search\">Search</a> common installation locations.", searchListener, parent);
    }

    // Rows in order: the chooser, the version label, the optional checkbox with an empty first
    // cell, then a spacer and the search link when a listener was given.
    final LinkPanel panel = LinkPanel.create(parent);

    panel.add(pathChooser);

    panel.newRow();
    panel.add(versionLabel);

    if (systemGitCheckbox != null) {
      panel.newRow();
      panel.add(null, systemGitCheckbox);
    }

    if (searchLink != null) {
      panel.addSpacer();
      panel.add(searchLink, Alignment.BEGIN);
    }

    return panel.build();
  }

  public void setStyle(final Style style) {
    pathChooser.setStyle(style);
    if (systemGitCheckbox != null) {
      systemGitCheckbox.setStyle(style);
    }
  }

  public Control getControl() {
    return pathChooser.getControl();
  }

  public void onSelectionChanged() {
    checkVersion();
  }

  private void checkVersion() {
    if (updating) {
      return;
    }

    final Path path = pathChooser.getPath();
    if (path == null) {
      showVersion(null);
      return;
    }

    if (Objects.equals(path, lastPath)) {
      return;
    }
    lastPath = path;

    // getFileName is null for a root path, which hides the version.
    final String fileName = Optional2.map(path.getFileName(), Path::toString);
    if (fileName == null) {
      showVersion(null);
      return;
    }

    // only query the version if the file name is the platform's git executable name
    if (!PlatformFlags.isWindows() || !fileName.equals("git.exe")) {
      if (PlatformFlags.isWindows() || !fileName.equals("git")) {
        showVersion(null);
        return;
      }
    }

    serialExecutor.submit(new VersionCheckTask(this, path));
  }

  /**
   * Null hides the label. The minimum test comes first because any version below the minimum is
   * also below the recommended one, so it gets the error icon rather than the warning.
   */
  void showVersion(@Nullable final String version) {
    if (version == null) {
      versionLabel.setVisible(false);
    } else {
      versionLabel.setVisible(true);

      if (!ProcessCommand.isAtLeast(version, GitExecutableVerifier.minimumVersion)) {
        versionLabel.setImage(Icons.getErrorIcon());
        versionLabel.setText("Version: " + version
          + " (too old; minimum required version: " + GitExecutableVerifier.minimumVersion + ")");
      } else if (!ProcessCommand.isAtLeast(version, GitExecutableVerifier.latestVersion)) {
        versionLabel.setImage(Icons.getWarningIcon());
        versionLabel.setText("Version: " + version
          + " (does not support all features; recommended version: " + GitExecutableVerifier.latestVersion + ")");
      } else {
        versionLabel.setImage(Icons.getOkIcon());
        versionLabel.setText("Version: " + version);
      }
    }
  }

  private Control createSearchLink(final String name,
                                   final Listener listener, final Composite parent) {
    final Link result = CompositeUtils.createLink(name, listener, parent);
    result.setFont(ThreadChecker.getTheme().getDefaultFont());
    return result;
  }

  /**
   * Returns null for an empty chooser. Otherwise the path must exist and be a regular file, or an
   * ExecutableException carries the editor, the caller's message and the specific detail.
   */
  @Nullable
  private static Path validateExecutable(final PathChooser chooser, final String message) throws ExecutableException {
    final Path path = chooser.getPath();
    if (path == null) {
      return null;
    } else if (!Files.exists(path)) {
      throw new ExecutableException(chooser.getEditor(), "sgExecutablesPathDoesNotExist", message,
        "The specified path does not exist.");
    } else if (!Files.isRegularFile(path)) {
      throw new ExecutableException(chooser.getEditor(), "sgExecutablesPathDoesNotPointToFile", message,
        "The specified path does not point to a file.");
    } else {
      return path;
    }
  }
}
