/*
 * Drives the application's start through SWT: Main.main without a licence, the setup wizard
 * against a temporary global git config, the main window and its menus, and the check of a git
 * executable's version. Main.main and the wizard run their own event loops, so the tests act from
 * display.timerExec callbacks; these inspect the open shells, press buttons or close windows, then
 * schedule themselves again until a 30-second deadline. The data directory and home properties are
 * set inside tests and cleared after each one.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start: the licence gate in Main, and what lies behind it opened directly.
 */
class MainTest {

  private static final long TIMEOUT = 30_000;

  @TempDir
  Path dir;

  @AfterEach
  void clearProperties() {
    System.clearProperty("norterex.dataDir");
    System.clearProperty("executable.home");
  }

  @Test
  void withoutLicenceMainShowsTheLicenceViewAndOpensNoRepository() throws Exception {
    final Path repo = createRepository();
    System.setProperty("norterex.dataDir", dir.resolve("data").toString());
    final Display display = Display.getDefault();
    final List<String> titles = new ArrayList<>();
    final boolean[] summaryShown = new boolean[1];
    final long deadline = System.currentTimeMillis() + TIMEOUT;
    // Checks every 200 ms, recording every shell title; when the licence window appears it notes
    // whether an InfoRow is shown and closes the window, and after the deadline it closes every
    // shell so that main can return.
    display.timerExec(200, new Runnable() {
      @Override
      public void run() {
        for (Shell shell : display.getShells()) {
          titles.add(shell.getText());
          if (shell.getText().equals("norterex License")) {
            summaryShown[0] = find(shell, InfoRow.class::isInstance) != null;
            shell.dispose();
            return;
          }
        }
        if (System.currentTimeMillis() < deadline) {
          display.timerExec(200, this);
        }
        else {
          for (Shell shell : display.getShells()) {
            shell.dispose();
          }
        }
      }
    });

    // Runs on the test thread; once it returns, the display must already be disposed.
    Main.main(new String[]{repo.toString()});

    assertTrue(display.isDisposed());
    assertTrue(summaryShown[0], "licence summary in " + titles);
    // No window title may mention the repository, so none was opened.
    assertFalse(titles.stream().anyMatch(title -> title.contains("repo")), titles.toString());
    assertTrue(Files.isDirectory(dir.resolve("data")));
  }

  @Test
  void setupWizardStoresTheUserInTheGlobalConfigAndItsChoicesForTheNextStart() throws Exception {
    // The config has no user section, and its core.autocrlf value must survive the wizard.
    final Path gitconfig = runSetupWizard("[core]\n\tautocrlf = false\n", true);
    // The user entries may appear after show returns, so the file is polled for up to ten seconds.
    for (int i = 0; i < 100 && !Files.readString(gitconfig).contains("jane@example.org"); i++) {
      Thread.sleep(100);
    }
    assertEquals("Jane Doe", git(dir, "config", "--file", gitconfig.toString(), "user.name"));
    assertEquals("jane@example.org", git(dir, "config", "--file", gitconfig.toString(), "user.email"));
    assertEquals("false", git(dir, "config", "--file", gitconfig.toString(), "core.autocrlf"));
  }

  @Test
  void setupWizardGoesOnPastABrokenGlobalConfigAndLeavesIt() throws Exception {
    // A global config git cannot parse must be left exactly as it was, and the wizard must still
    // finish, skipping the user page.
    final Path gitconfig = runSetupWizard("[user\n", false);
    assertEquals("[user\n", Files.readString(gitconfig));
  }

  private Path runSetupWizard(String gitconfigText, boolean enterUser) throws Exception {
    final Path home = Files.createDirectories(dir.resolve("home"));
    final Path gitconfig = Files.writeString(home.resolve(".gitconfig"), gitconfigText);
    // Points the wizard at the temporary home, so its global config is the one written above.
    System.setProperty("executable.home", home.toString());
    final Path settingsFile = dir.resolve(Main.SETTINGS_FILE);
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Display display = Display.getDefault();
    try {
      final ActivationManager activationManager = Main.createActivationManager(dir, executor);
      final AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(settingsFile), activationManager, executor);
      final SetupWizard wizard = new SetupWizard(activationManager.getStatus(), activationManager, app.getSettings().getStartupSettings(), app, executor,
        new ProcessContext() {
        });
      final int[] step = new int[1];
      final long deadline = System.currentTimeMillis() + TIMEOUT;
      // Step 0 waits for a visible button whose text starts with "Use " and goes on; step 1 fills
      // the first two visible text fields with a name and an email; step 2 presses OK on each tick
      // until the wizard closes. The callback repeats every 300 ms and cancels the wizard after
      // the deadline.
      display.timerExec(300, new Runnable() {
        @Override
        public void run() {
          if (wizard.isDisposed()) {
            return;
          }
          if (System.currentTimeMillis() > deadline) {
            wizard.close(SWT.CANCEL);
            return;
          }
          final Shell shell = wizard.getShell();
          if (step[0] == 0 && find(shell, c -> c instanceof Button b && b.isVisible() && b.getText().startsWith("Use ")) != null) {
            step[0] = enterUser ? 1 : 2;
            next(wizard);
          }
          else if (step[0] == 1 && find(shell, c -> c instanceof Text t && t.isVisible()) != null) {
            final List<Control> fields = findAll(shell, c -> c instanceof Text t && t.isVisible());
            ((Text) fields.get(0)).setText("Jane Doe");
            ((Text) fields.get(1)).setText("jane@example.org");
            step[0] = 2;
            next(wizard);
          }
          else if (step[0] == 2) {
            next(wizard);
          }
          display.timerExec(300, this);
        }
      });

      // OK means the wizard reached its end; a cancel after the deadline fails here.
      assertEquals(SWT.OK, wizard.show(DialogMode.MODAL));

      // A new store reads back startup mode log and an executable git path.
      final SettingsStore restarted = new SettingsStore(settingsFile);
      assertEquals(StartupMode.log, restarted.getStartupSettings().getMode());
      assertTrue(Files.isExecutable(restarted.getGitSettings().getPath()));
      return gitconfig;
    }
    finally {
      executor.shutdownNow();
      display.dispose();
    }
  }

  @Test
  void mainWindowShowsTheLogOfTheRepositoryAndItsMenusOpenCloneAddOrCreateOutputPreferencesAndAbout() throws Exception {
    final Path repo = createRepository();
    // The topic branch's commit is left off the checked-out branch, so the log must show all
    // branches to reach both commits.
    git(repo, "checkout", "-q", "-b", "topic");
    Files.writeString(repo.resolve("b.txt"), "b\n");
    git(repo, "add", "b.txt");
    git(repo, "-c", "user.name=T", "-c", "user.email=t@example.org", "commit", "-q", "-m", "second");
    git(repo, "checkout", "-q", "-");
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Display display = Display.getDefault();
    try {
      final ActivationManager activationManager = Main.createActivationManager(dir, executor);
      final AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), activationManager, executor);
      GraphModelTest.license(app, null);
      final Shell window = Main.openMainWindow(app, activationManager, executor, repo);
      assertEquals("repo - norterex", window.getText());
      // The log is the table with five columns.
      final Table log = (Table)find(window, control -> control instanceof Table table && table.getColumnCount() == 5);
      final List<String> commits = List.of(git(repo, "log", "--format=%H", "--all").split("\n"));
      for (long end = System.currentTimeMillis() + TIMEOUT; log.getItemCount() < commits.size() && System.currentTimeMillis() < end; ) {
        if (!display.readAndDispatch()) {
          Thread.sleep(10);
        }
      }
      // Compared as sorted lists of ids, so the order in the table does not matter.
      assertEquals(commits.stream().sorted().toList(), List.of(log.getItems()).stream().map(item -> ((GraphCommit)item.getData()).getId().getName()).sorted().toList());

      final List<String> opened = new ArrayList<>();
      for (MenuItem menu : window.getMenuBar().getItems()) {
        // Only the first two items of the Repository menu are tried; every item of the other menus
        // is tried.
        for (MenuItem item : List.of(menu.getMenu().getItems()).subList(0, menu.getText().equals("&Repository") ? 2 : menu.getMenu().getItemCount())) {
          // Any shell missing from this list is recorded and disposed: by the timer 500 ms later
          // if the item runs its own modal loop, or directly after the click if it returns at
          // once.
          final List<Shell> before = List.of(display.getShells());
          final Runnable close = () -> {
            for (Shell shell : display.getShells()) {
              if (!before.contains(shell)) {
                opened.add(shell.getText());
                shell.dispose();
              }
            }
          };
          display.timerExec(500, close);
          item.notifyListeners(SWT.Selection, new Event());
          close.run();
        }
      }
      // One title per item clicked, in menu order.
      assertEquals(List.of("Clone", RepositoryDialogs.getDialogId(), "Output", "Preferences", "About norterex"), opened);
      window.dispose();
    }
    finally {
      executor.shutdownNow();
      executor.awaitTermination(10, TimeUnit.SECONDS);
      display.dispose();
    }
  }

  @Test
  void gitExecutablesAreVerifiedByTheirVersion() throws Exception {
    final Path old = fakeGit("old", "echo 'git version 2.1.0'");
    final Path none = fakeGit("none", "echo 'not git'");
    // One fake executable reports a version that is too old and the other prints no version line;
    // each gets its own message, while the version of the git on the path must be supported.
    final RepoException tooOld = assertThrows(RepoException.class, () -> GitExecutableVerifier.createGit(old, Runnable::run, null));
    assertEquals("Git executable is too old.", tooOld.getMessage());
    final RepoException invalid = assertThrows(RepoException.class, () -> GitExecutableVerifier.createGit(none, Runnable::run, null));
    assertEquals("Git executable is not valid.", invalid.getMessage());
    assertTrue(GitExecutableVerifier.isSupportedVersion(git(dir, "--version").substring("git version ".length())));
  }

  private Path fakeGit(String name, String body) throws Exception {
    // A shell script named git in its own directory, marked executable.
    final Path script = Files.createDirectories(dir.resolve(name)).resolve("git");
    Files.writeString(script, "#!/bin/sh\n" + body + "\n");
    script.toFile().setExecutable(true);
    return script;
  }

  private Path createRepository() throws Exception {
    final Path repo = Files.createDirectories(dir.resolve("repo"));
    git(repo, "init", "-q");
    Files.writeString(repo.resolve("a.txt"), "a\n");
    git(repo, "add", "a.txt");
    git(repo, "-c", "user.name=T", "-c", "user.email=t@example.org", "commit", "-q", "-m", "first");
    return repo;
  }

  /**
   * Presses OK only when it is enabled, so a page that is still loading is tried again on the next
   * tick.
   */
  private static void next(AbstractWizardDialog wizard) {
    if (wizard.getOkButton().isEnabled()) {
      wizard.getOkButton().notifyListeners(SWT.Selection, new Event());
    }
  }

  /**
   * The first match in findAll's order: the control itself, then its children depth-first.
   */
  private static Control find(Control control, Predicate<Control> predicate) {
    final List<Control> found = findAll(control, predicate);
    return found.isEmpty() ? null : found.get(0);
  }

  private static List<Control> findAll(Control control, Predicate<Control> predicate) {
    final List<Control> found = new ArrayList<>();
    if (predicate.test(control)) {
      found.add(control);
    }
    if (control instanceof Composite composite) {
      for (Control child : composite.getChildren()) {
        found.addAll(findAll(child, predicate));
      }
    }
    return found;
  }
}
