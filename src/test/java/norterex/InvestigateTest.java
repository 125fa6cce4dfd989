/*
 * Tests the blame window through the action built from a file's status, through the static open
 * call, and through the licence check in front of it. Before any test, a licence server runs as a
 * child Java process; its first output line gives the port for the licensing URL property, and a
 * daemon thread copies every later line into requests, which tests poll for the calls they expect.
 * Each test gets a display, a cached thread pool and a temporary repository whose A.java has three
 * commits and one uncommitted edit. Results are compared with git blame --porcelain run on the
 * same repository.
 */
package norterex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static norterex.GitTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Investigate window, opened as the repository view's Files action opens it, over a repository with three commits
 * by two authors. The maker's server is the refusing stand-in (stubs/LicenseServerStub.java); the licence is parsed in
 * memory.
 */
class InvestigateTest {

  /**
   * The server process, shared by every test in the class and destroyed after the last one.
   */
  private static Process stub;
  /**
   * Filled by the reader thread while the test thread reads it, which is why it is a copy-on-write
   * list.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;
  private Path repo;
  private Display display;
  private ExecutorService executor;

  @BeforeAll
  static void startStub() throws Exception {
    // Runs the server's source file with the current JVM's own java launcher and passes "0"
    // through to it; stderr is merged so a single reader sees all of its output.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/LicenseServerStub.java", "0")
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // Blocks until the server prints its "port N" line, so the URL is set before any test starts;
    // if the process exits first, readLine returns null and setup fails here.
    final String port = reader.readLine().substring("port ".length());
    // Keeps reading the server's output so it cannot stall on a full pipe, and records each line;
    // as a daemon thread it does not keep the JVM alive.
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    thread.setDaemon(true);
    thread.start();
    // Sets the URL for the whole class; stopStub clears it again.
    System.setProperty("licensing.server.url", "http://localhost:" + port + "/");
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
    System.clearProperty("licensing.server.url");
  }

  @BeforeEach
  void createRepository() throws Exception {
    display = ThreadChecker.getDisplay();
    executor = Executors.newCachedThreadPool();
    // Each test gets a new repository under its own temporary directory, so commits never carry
    // over between tests.
    repo = GitTestSupport.init(dir.resolve("repo"));
    // The first author writes the fields, the second replaces the first field, and the third
    // commit adds a line; the final write changes the second field without committing it, so the
    // file is MODIFIED and the work-tree blame contains a line that is not yet committed.
    commit("Alice", "class A {\n  int one;\n  int two;\n}\n");
    commit("Bob", "class A {\n  int uno;\n  int two;\n}\n");
    commit("Alice", "class A {\n  int uno;\n  int two;\n  int three;\n}\n");
    write(repo, "A.java", "class A {\n  int uno;\n  int dos;\n  int three;\n}\n");
  }

  /**
   * Closes the windows and ends the background work before the display: a later call for the display would make another.
   */
  @AfterEach
  void disposeDisplay() throws InterruptedException {
    // Interrupts pooled tasks and waits up to ten seconds; the result of awaitTermination is
    // ignored, so a task that is slow to stop does not fail the test.
    Arrays.stream(display.getShells()).forEach(Shell::dispose);
    executor.shutdownNow();
    executor.awaitTermination(10, TimeUnit.SECONDS);
    display.dispose();
  }

  @Test
  void investigateActionBlamesAModifiedFileAsGitDoes() throws Exception {
    final AppContext app = createApp(licensed(), null);
    // context() reports only the status it is given, so the same action must be disabled for ADDED
    // and enabled for MODIFIED.
    assertFalse(new InvestigateUtil(context(FileStatus.ADDED), new ThemeManager() {}, new LocaleManager() {}, file -> null, app).isEnabled());

    final InvestigateUtil action = new InvestigateUtil(context(FileStatus.MODIFIED), new ThemeManager() {}, new LocaleManager() {}, file -> null, app);
    assertTrue(action.isEnabled());
    action.run();
    // The table fills after run returns, so the test pumps events until the window exists and has
    // rows.
    final Shell window = awaitBlame();
    assertEquals("A.java [repo] - Investigate", window.getText());
    final List<String[]> expected = blamePorcelain();
    final Table table = find(window, Table.class);
    assertEquals(expected.size(), table.getItemCount());
    for (int i = 0; i < expected.size(); i++) {
      // Column 0 holds the first eight characters of the commit id and column 1 the author,
      // checked row by row; the uncommitted line is compared like the others, using the id git
      // reports for it.
      assertEquals(expected.get(i)[0].substring(0, 8), table.getItem(i).getText(0), "commit of line " + (i + 1));
      assertEquals(expected.get(i)[1], table.getItem(i).getText(1), "author of line " + (i + 1));
    }
    // the maker's server is asked for its notices when the window opens, and refuses
    await(() -> requests.contains("POST /notifications"));
  }

  @Test
  void investigateBlamesAFileRemovedFromTheWorkTreeAsHeadHasIt() throws Exception {
    // After the file is deleted from disk, both the commit column and the StyledText must match
    // git's blame and content of HEAD.
    Files.delete(repo.resolve("A.java"));
    new InvestigateUtil(context(FileStatus.REMOVED), new ThemeManager() {}, new LocaleManager() {}, file -> null, createApp(licensed(), null)).run();
    final Shell window = awaitBlame();
    assertEquals(blamePorcelain("HEAD").stream().map(line -> line[0].substring(0, 8)).toList(),
                 Arrays.stream(find(window, Table.class).getItems()).map(item -> item.getText(0)).toList());
    assertEquals(git(repo, "show", "HEAD:A.java"), find(window, StyledText.class).getText());
  }

  @Test
  void openFileLogOfASelectedLineOpensTheLogOfTheFileAtTheLinesCommit() throws Exception {
    // A fourth commit that touches only B.txt brings the log to four commits, so filtering it to
    // A.java must bring it back to three.
    write(repo, "B.txt", "b\n");
    git(repo, "add", "B.txt");
    git(repo, "commit", "-qm", "not A");
    final AppContext app = createApp(licensed(), null);
    final Shell main = Main.openMainWindow(app, app.getLicenseManager(), executor, repo);
    // The main window's log is the only table with five columns.
    final Table log = EditCommitTest.controls(main, Table.class).stream().filter(table -> table.getColumnCount() == 5).findFirst().orElseThrow();
    // The log must finish loading before the blame opens; otherwise the count of three below could
    // be reached while it is still filling.
    await(() -> log.getItemCount() == 4);
    InvestigateUtil.openInvestigate(file(), null, null, app, new ProcessContext() {
    });
    final Table table = find(awaitBlame(), Table.class);
    // Row 1 is the second line of A.java. SWT's setSelection fires no event, so Selection is sent
    // by hand, and Show gives the menu the chance to set up its items before they are searched.
    table.setSelection(1);
    table.notifyListeners(SWT.Selection, new Event());
    final Menu menu = table.getMenu();
    menu.notifyListeners(SWT.Show, new Event());
    final MenuItem fileLog = Arrays.stream(menu.getItems()).filter(item -> item.getText().equals("Open File Log")).findFirst().orElseThrow();
    fileLog.notifyListeners(SWT.Selection, new Event());

    await(() -> log.getItemCount() == 3);
    assertEquals(List.of(git(repo, "log", "--format=%H", "--", "A.java").split("\n")),
                 Arrays.stream(log.getItems()).map(item -> ((GraphCommit) item.getData()).getId().getName()).toList());
    assertEquals(blamePorcelain().get(1)[0], ((GraphCommit) log.getSelection()[0].getData()).getId().getName());
  }

  @Test
  void evaluationWithoutAStoredLicenseShowsTheLicenseDialogInstead() throws Exception {
    // An evaluation running from now for one day (86 400 000 ms) with empty raw data.
    final Date now = new Date();
    final AppContext app = createApp(LicenseInfo3.createEvaluation(now, new Date(now.getTime() + 86_400_000L)), new LicenseData() {
      public Date getActivationDate() {
        return now;
      }

      public byte[] getRawData() {
        return new byte[0];
      }
    });
    // a licence that is not signed counts as none
    final RepositorySpec.Entry stored = app.getAccountStore().getEntry("deepgit-license");
    // The entry has licence fields but no Signature line.
    stored.setValue("LicenseId: Tq7Investigate\nName: Jane Doe\nValidUntil: 2099-12-31\n");
    app.getAccountStore().commit(stored);

    InvestigateUtil.openInvestigate(file(), null, null, app, new ProcessContext() {
    });
    // Handles the events that openInvestigate posted, so the shell search sees whatever window it
    // opened.
    flush();
    assertNull(findShell("deepgit"));
    final Shell dialog = findShell("investigateLicense");
    assertNotNull(dialog);
    assertEquals("Investigate License", dialog.getText());

    // the licence server refuses an evaluation: nothing is stored
    final Button request = findButton(dialog, "Request Evaluation");
    request.notifyListeners(SWT.Selection, new Event());
    // Pressing the button sends the evaluation request to the server, which refuses it; the test
    // pumps events afterwards so the dialog can handle the reply.
    await(() -> requests.contains("POST /deepgit"));
    flush();
    assertNull(InvestigateWindow.create(app));
  }

  /**
   * Builds a context whose activation manager keeps its files in the test's temporary directory,
   * holding the given licence and optional evaluation, with settings read from that directory's
   * settings file.
   */
  private AppContext createApp(LicenseInfo3 license, @Nullable LicenseData evaluation) throws Exception {
    final ActivationManager activationManager = Main.createActivationManager(dir, executor);
    activationManager.setLicense(license, null, evaluation);
    final AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), activationManager, executor);
    return app;
  }

  /**
   * Parses a licence from fields built in memory, valid until the end of 2099.
   */
  private static LicenseInfo3 licensed() throws Exception {
    final ResponseData data = new ResponseData();
    data.put("LicenseId", "Tq7Professional");
    data.put("Name", "Jane Doe");
    data.put("ValidUntil", "2099-12-31");
    return LicenseInfo3.parse(data, null);
  }

  private void commit(String author, String text) throws Exception {
    write(repo, "A.java", text);
    git(repo, "add", "A.java");
    // The author is set through git's author environment variables, so no git config is read for
    // it or changed.
    git(Map.of("GIT_AUTHOR_NAME", author, "GIT_AUTHOR_EMAIL", author.toLowerCase() + "@example.com"), repo, "commit", "-qm", "by " + author);
  }

  /**
   * @return per line, its commit and author
   */
  private List<String[]> blamePorcelain(String... revision) throws Exception {
    // Porcelain output gives the author headers only under the first occurrence of each commit, so
    // authors are kept per commit and looked up for every later line. With no revision the command
    // splits into blame, --porcelain, A.java; with "HEAD" it becomes blame, --porcelain, HEAD,
    // A.java. Splitting on " +" absorbs the double space that an empty join leaves.
    final List<String[]> lines = new ArrayList<>();
    final Map<String, String> authors = new java.util.HashMap<>();
    String commit = null;
    for (String line : git(repo, ("blame --porcelain " + String.join(" ", revision) + " A.java").split(" +")).split("\n")) {
      // A header line is a 40-hex-digit commit id followed by line numbers.
      if (line.matches("[0-9a-f]{40} .*")) {
        commit = line.substring(0, 40);
      }
      else if (line.startsWith("author ")) {
        authors.put(commit, line.substring("author ".length()));
      }
      else if (line.startsWith("\t")) {
        lines.add(new String[]{commit, authors.get(commit)});
      }
    }
    return lines;
  }

  /**
   * A.java at the repository root; each call locates the repository again and wraps a
   * LookupException in IllegalStateException.
   */
  private WorkspaceFile file() {
    return new WorkspaceFile() {
      public RepositoryLocation getRoot() {
        try {
          return RepositoryLocation.locate(repo, ConfigScope2.DEFAULT);
        }
        catch (LookupException e) {
          throw new IllegalStateException(e);
        }
      }

      public FilePathSpec getFile() {
        return FilePathSpec.parse("A.java");
      }
    };
  }

  /**
   * A context whose status holds only the given file status, for file(); its executor and view are
   * null and perform does nothing.
   */
  private PresentationContext context(FileStatus status) {
    return new PresentationContext() {
      public RepositoryStatus getStatus() {
        return new RepositoryStatus() {
          public RepositoryOpenState getInfo() {
            return () -> null;
          }

          // The raw Set is checked only for the one status this context was built with.
          public boolean hasStatusIn(Set statuses) {
            return statuses.contains(status);
          }

          public WorkspaceFile getFile() {
            return file();
          }
        };
      }

      public void perform(ActionTarget target, String argument) {
      }

      public ProcessContext getProcessContext() {
        return new ProcessContext() {
        };
      }

      public RepositoryExecutor getExecutor() {
        return null;
      }

      public ViewContext getView() {
        return null;
      }
    };
  }

  private Shell awaitBlame() throws InterruptedException {
    await(() -> {
      final Shell shell = findShell("deepgit");
      return shell != null && find(shell, Table.class).getItemCount() > 0;
    });
    return findShell("deepgit");
  }

  @Nullable
  private Shell findShell(String key) {
    // Shells are matched by their "windowKey" data, not by their title.
    return Arrays.stream(display.getShells()).filter(shell -> key.equals(shell.getData("windowKey"))).findFirst().orElse(null);
  }

  /**
   * Depth-first search that checks the control itself before its children, in child order; returns
   * the first match or null.
   */
  private static <T extends Control> T find(Control control, Class<T> type) {
    if (type.isInstance(control)) {
      return type.cast(control);
    }
    if (control instanceof Composite composite) {
      for (Control child : composite.getChildren()) {
        final T found = find(child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * The same search as find, matching a button by its exact text.
   */
  private static Button findButton(Control control, String text) {
    if (control instanceof Button button && text.equals(button.getText())) {
      return button;
    }
    if (control instanceof Composite composite) {
      for (Control child : composite.getChildren()) {
        final Button found = findButton(child, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Runs the event loop until the condition holds and fails after 30 seconds; it sleeps 5 ms only
   * when no event was waiting, so queued events are handled without delay.
   */
  private void await(BooleanSupplier condition) throws InterruptedException {
    final long deadline = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      if (!display.readAndDispatch()) {
        Thread.sleep(5);
      }
    }
  }

  /**
   * Twenty rounds of draining the queue also handle events posted while earlier ones ran;
   * readAndDispatch returns at once when nothing is queued, so this never waits for background
   * work.
   */
  private void flush() {
    for (int i = 0; i < 20; i++) {
      while (display.readAndDispatch()) {
        // handle what is pending
      }
    }
  }
}
