/*
 * Drives the clone wizard and the Add or Create dialog through their SWT shells, finding them by
 * title, label and button text. Once per class it serves two bare repositories through the hosting
 * stub: one has a single commit on main and one is empty. The stub's first two output lines give
 * its port and a personal token. Before each test an AppContext with hosting providers registered
 * is created. Each Main entry point is given `opened` as its opener, and the tests poll `opened`
 * to see which repository was opened. whenShown answers modal dialogs from a display timer, so it
 * must be armed before the call that opens them.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static norterex.HostingAccountsTest.click;
import static norterex.HostingAccountsTest.find;
import static norterex.HostingAccountsTest.pump;
import static norterex.HostingAccountsTest.shell;
import static norterex.HostingAccountsTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Repository > Clone and Add or Create, as the main window opens them: an account's repository picked from the
 * stand-in (stubs/HostingStub.java), the clone of a bare repository, a repository added or created.
 */
class CloneWizardTest {

  /**
   * A static temp dir, so the bare repositories outlive each test and remain available to the stub
   * started once per class.
   */
  @TempDir
  static Path served;
  private static Process stub;
  private static String url;
  private static String personalToken;

  @TempDir
  Path dir;
  private ExecutorService executor;
  private AppContext app;
  /**
   * A thread-safe list, because pump conditions read it while the wizard adds each repository it
   * opens.
   */
  private final List<Path> opened = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startStub() throws Exception {
    git(served, "init", "-q", "--bare", "jane/alpha.git");
    git(served, "init", "-q", "--bare", "jane/beta.git");
    final String emptyTree = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";
    // commit-tree prints the new commit's id, and update-ref points main at it without needing a
    // work tree.
    git(served, "--git-dir=jane/alpha.git", "update-ref", "refs/heads/main", git(served, "--git-dir=jane/alpha.git", "commit-tree", emptyTree, "-m", "first"));
    // HEAD is pointed at main, so rev-parse HEAD resolves in the bare repository and a clone
    // checks main out.
    git(served, "--git-dir=jane/alpha.git", "symbolic-ref", "HEAD", "refs/heads/main");
    final List<String> lines = new CopyOnWriteArrayList<>();
    stub = HostingAccountsTest.runStub(served, lines);
    // This expects runStub to have collected at least the port line and the token line before it
    // returns.
    url = "http://127.0.0.1:" + lines.get(0).substring("port ".length());
    personalToken = lines.get(1).substring("token ".length());
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @BeforeEach
  void createApp() throws Exception {
    executor = Executors.newCachedThreadPool();
    Display.getDefault();
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve("data").resolve(Main.SETTINGS_FILE)), Main.createActivationManager(dir.resolve("data"), executor), executor);
    // Hosting providers are registered with a license supplier that always answers hobby.
    Main.registerHostingProviders(app, () -> LicenseType.hobby);
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void theProviderButtonPicksAFilteredRepositoryOfAnAccountAndARefusedTokenOpensTheAccountsDialog() throws Exception {
    storeAccount(personalToken);
    Main.cloneRepository(app, executor, opened::add);
    final Shell page = shell("Clone");
    final Shell select = pickAccount(page);
    // Waits until both served repositories are listed. Typing "alp" then filters the list down to
    // the one whose name matches.
    pump(() -> table(select).getItemCount() == 2, "the account's repositories");
    find(select, Text.class, text -> true).setText("alp");
    assertEquals(1, table(select).getItemCount());
    table(select).select(0);
    table(select).notifyListeners(SWT.Selection, new Event());
    // The table menu's second item toggles a column. It is unchecked here, and a reopened list
    // must still show it unchecked.
    final MenuItem owner = table(select).getMenu().getItem(1);
    owner.setSelection(false);
    owner.notifyListeners(SWT.Selection, new Event());
    click(select, "Select");
    assertEquals("file://" + served.resolve("jane/alpha.git"), combo(page, "URL").getText());
    final Shell again = pickAccount(page);
    table(again).getMenu().notifyListeners(SWT.Show, new Event());
    assertFalse(table(again).getMenu().getItem(1).getSelection(), "the hidden column's check when the list opens again");
    again.close();

    storeAccount("refused");
    final List<String> error = new ArrayList<>();
    // Armed before the account is picked, because the dialog that follows a refused token is modal
    // and would block the test thread.
    whenShown("GitLab", "Cancel", edit -> {
      error.add(find(edit, Label.class, label -> label.getText().startsWith("Connection to")).getText());
      click(edit, "Cancel");
    });
    final Shell refused = pickAccount(page);
    // Cancelling the account dialog also closes the repository list.
    pump(() -> refused.isDisposed(), "the list closed with the account's dialog");
    assertTrue(error.get(0).contains("refused the credentials"), error.toString());
  }

  @Test
  void theWizardClonesIntoAnEmptyAndANonEmptyDirectoryAndRefusesAnUnreachableSourceAndARepository() throws Exception {
    Main.cloneRepository(app, executor, opened::add);
    final Shell page = shell("Clone");
    combo(page, "URL").setText("file://" + served.resolve("jane/missing.git"));
    click(page, "Next");
    // Next is enabled again once git has refused the source, and git's "fatal: " message is shown
    // naming the missing path.
    pump(() -> find(page, Button.class, button -> button.getText().equals("Next")).isEnabled(), "git's refusal");
    assertTrue(find(page, Label.class, label -> label.getText().startsWith("fatal: ")).getText().contains("missing.git"));
    page.close();

    final String source = "file://" + served.resolve("jane/alpha.git");
    final String head = git(served.resolve("jane/alpha.git"), "rev-parse", "HEAD");
    final Path empty = Files.createDirectories(dir.resolve("empty"));
    // Cloning into an empty directory uses that directory itself.
    clone(app, executor, opened::add, source, empty);
    pump(() -> opened.contains(empty), "the clone");
    assertEquals(head, git(empty, "rev-parse", "HEAD"));

    final Path full = Files.createDirectories(dir.resolve("full"));
    Files.writeString(full.resolve("notes.txt"), "kept");
    // Cloning into a directory with files in it uses a subdirectory named after the source, here
    // alpha.git, and leaves notes.txt in place.
    clone(app, executor, opened::add, source, full);
    pump(() -> opened.contains(full.resolve("alpha.git")), "the clone in a subdirectory");
    assertEquals(head, git(full.resolve("alpha.git"), "rev-parse", "HEAD"));

    final List<String> error = new ArrayList<>();
    whenShown("Error", "OK", dialog -> {
      error.add(find(dialog, Label.class, label -> label.getText().endsWith("repository.")).getText());
      click(dialog, "OK");
    });
    // `empty` now holds the first clone, so Finish shows the error, the directory page stays open
    // and nothing more is added to `opened`.
    final Shell target = clone(app, executor, opened::add, source, empty);
    assertEquals(List.of("The selected directory is a Git repository."), error);
    assertTrue(!target.isDisposed() && opened.size() == 2);
  }

  @Test
  void addOrCreateOpensTheRepositoryAPathLiesInAndCreatesOneInANewDirectory() throws Exception {
    final Path repository = Files.createDirectories(dir.resolve("repository"));
    git(repository, "init", "-q");
    // A path inside a repository opens the repository's top directory. The null answer means no
    // create question is expected.
    assertEquals(repository, add(Files.createDirectories(repository.resolve("src")), null));

    final Path created = dir.resolve("new").resolve("project");
    // A path that does not exist is answered with "Create", and the new directory becomes a
    // repository whose git dir is its own .git.
    assertEquals(created, add(created, "Create"));
    assertEquals(".git", git(created, "rev-parse", "--git-dir"));
  }

  private void storeAccount(String token) {
    final GitLabSettings account = new GitLabSettings(new Object());
    account.setUrl(RemoteUrl.parse(url));
    account.setToken(token);
    account.setName("GitLab");
    // Wraps the account as an override in a GitLab provider settings adapter, then replaces all
    // providers with just this one.
    final RemoteConfigAdapter adapter = HostingProviderStore.findById("gitlab").createSettings(app.getHostingProviders().getSettings());
    adapter.setOverride(account);
    app.getHostingProviders().setProviders(List.of(adapter));
  }

  /**
   * Provider..., then the account in its menu.
   *
   * @return the account's repository list
   */
  private static Shell pickAccount(Shell page) {
    click(page, "Provider...");
    final Button provider = find(page, Button.class, button -> button.getText().equals("Provider..."));
    // Opens the account by firing the first item of the Provider button's menu.
    provider.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
    return shell("GitLab Projects");
  }

  /**
   * The clone wizard from the URL to Finish on the directory page.
   *
   * @return the directory page
   */
  static Shell clone(AppContext app, Executor executor, Consumer<Path> opener, String source, Path target) {
    Main.cloneRepository(app, executor, opener);
    final Shell page = shell("Clone");
    combo(page, "URL").setText(source);
    click(page, "Next");
    // The source page closes after git checks the source, and a second shell titled Clone then
    // shows the directory page.
    pump(() -> page.isDisposed(), "the source checked");
    final Shell directory = shell("Clone");
    combo(directory, "Directory").setText(target.toString());
    click(directory, "Finish");
    return directory;
  }

  /**
   * Add or Create Repository with this path, answering the question to create with {@code create}, if asked.
   */
  private Path add(Path path, String create) {
    whenShown(RepositoryDialogs.getDialogId(), "OK", dialog -> {
      combo(dialog, "Path").setText(path.toString());
      click(dialog, "OK");
    });
    if (create != null) {
      whenShown(RepositoryDialogs.getDialogId(), create, question -> click(question, create));
    }
    return Main.addRepository(app);
  }

  static Combo combo(Shell shell, String label) {
    final Label found = find(shell, Label.class, l -> l.getText().equals(label + ":"));
    final List<Control> siblings = List.of(found.getParent().getChildren());
    // This relies on the combo being the next child after its label in the same parent.
    return (Combo) siblings.get(siblings.indexOf(found) + 1);
  }

  /**
   * Runs the action in whatever event loop runs once a window of this title with this button shows (a modal one too).
   */
  static void whenShown(String title, String button, Consumer<Shell> action) {
    final Display display = Display.getDefault();
    // Polls every 50 ms on the display's timer, so it fires inside whatever loop is running,
    // including a modal dialog's. It acts only on the first matching shell, and only once, then
    // stops re-arming. If no such shell ever shows, it keeps polling for as long as the display
    // lives.
    display.timerExec(50, new Runnable() {
      @Override
      public void run() {
        for (Shell shell : display.getShells()) {
          if (shell.getText().equals(title) && shell.isVisible() && hasButton(shell, button)) {
            action.accept(shell);
            return;
          }
        }
        display.timerExec(50, this);
      }
    });
  }

  private static boolean hasButton(Shell shell, String text) {
    // A breadth-first walk of the control tree that returns on the first visible button with
    // exactly this text.
    final List<Control> pending = new ArrayList<>(List.of(shell));
    while (!pending.isEmpty()) {
      final Control control = pending.remove(0);
      if (control instanceof Button button && button.getText().equals(text) && button.isVisible()) {
        return true;
      }
      if (control instanceof org.eclipse.swt.widgets.Composite composite) {
        pending.addAll(List.of(composite.getChildren()));
      }
    }
    return false;
  }
}
