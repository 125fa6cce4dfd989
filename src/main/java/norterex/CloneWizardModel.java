/*
 * Drives the clone wizard from choosing the source to the finished clone. proceed takes the source
 * page's RemoteUrl and opens the directory page, and setDirectory must be called before Finish.
 * finish runs git clone on a background executor in the target's parent directory. It then returns
 * to the UI thread either to close the page and hand the new directory to the opener, or to show
 * the error.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/**
 * The clone wizard: the checked source (a URL or a local repository) leads to the directory page, whose Finish runs
 * {@code git clone --progress <url> <dir>} in the background, with the credentials of the URL's account, and hands the
 * clone's directory on.
 */
final class CloneWizardModel extends WizardModel {

  private final CloneLocation location;
  private final CloneSettings settings;
  private final GitSettings gitSettings;
  private final CredentialsProvider credentials;
  private final Executor executor;
  private final Consumer<Path> opener;
  private RemoteUrl url;
  private Path directory;

  CloneWizardModel(@NotNull CloneLocation location, @NotNull CloneSettings settings, @NotNull GitSettings gitSettings, @NotNull CredentialsProvider credentials,
                   @NotNull Executor executor, @NotNull Consumer<Path> opener, @NotNull ProcessContext processContext) {
    super("Clone", processContext);
    this.location = location;
    this.settings = settings;
    this.gitSettings = gitSettings;
    this.credentials = credentials;
    this.executor = executor;
    this.opener = opener;
  }

  @NotNull
  public RemoteUrl getUrl() {
    return url;
  }

  public void setDirectory(@NotNull Path directory) {
    this.directory = directory;
  }

  @Override
  protected void proceed(@NotNull WizardPage page, @NotNull Object result) {
    // The source page's result must be a RemoteUrl; getUrl returns null until this has run.
    url = (RemoteUrl) result;
    page.close(SWT.OK);
    final CloneLocalDirectoryPage next = new CloneLocalDirectoryPage(location, settings, this, getProcessContext());
    next.getOkButton().setText("Finish");
    next.show(DialogMode.DEFAULT);
  }

  @Override
  protected void finish(@NotNull WizardPage page) {
    // Copied into a local so the background clone keeps its target even if setDirectory is called
    // again.
    final Path target = directory;
    // Disabled while the clone runs so Finish can't start a second clone; it is enabled again only
    // on failure.
    page.getOkButton().setEnabled(false);
    page.setMessage("Cloning " + url + " into " + target + "...");
    // The git executable is resolved with the wizard's credentials provider before work leaves the
    // UI thread.
    final ProcessCommand git = gitSettings.getGitExecutable(credentials);
    executor.execute(() -> {
      try {
        new PathGitCommand(target.getParent(), new ForwardingCommandRunner(git))
          .execute(ProcessContext2.of("clone", "--progress", url.format(true), target.toString()), ProgressListener.NONE, true, url.format(true), null);
        ThreadChecker.runInUi(() -> {
          page.close(SWT.OK);
          opener.accept(target);
        }, page);
      }
      catch (RepoException e) {
        ThreadChecker.runInUi(() -> {
          page.getOkButton().setEnabled(true);
          page.setError(e.getMessage(), true);
        }, page);
      }
    });
  }
}
