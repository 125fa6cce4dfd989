package norterex;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The details of the commit selected in the log, with the file whose diff the files panel shows.
 */
final class WorkTreePanel extends DetailsPanel {
  @Nullable private FilesPanel filesPanel;

  WorkTreePanel(@NotNull List<HostingProvider> providers, @NotNull GraphRoots roots, @NotNull SettingsStore.Avatars avatars, @NotNull DateFormat dateFormat,
                @NotNull TaskRunner monitor, @NotNull ProcessContext processContext, @NotNull List<RemoteConfigAdapter> accounts,
                @NotNull RepositorySpec credentials, @NotNull Preferences settings, @NotNull DetailsDependencies dependencies,
                @NotNull RepositorySupport repositorySupport, @NotNull ViewOptions options, @NotNull Notifier notifier, @NotNull Composite parent) {
    super(providers, roots, avatars, dateFormat, monitor, processContext, accounts, credentials, settings, dependencies, repositorySupport, options, notifier,
          parent);
  }

  void setFilesPanel(@NotNull FilesPanel filesPanel) {
    this.filesPanel = filesPanel;
  }

  /**
   * Names the file the files panel shows below the commit's details.
   */
  void setFiles(@NotNull FilesState files) {
    showCommit(getSelectedCommit());
    if (files.path() != null && filesPanel != null) {
      ((org.eclipse.swt.widgets.Text)getControl()).append("\n\nFile: " + files.path().getPath());
    }
  }
}
