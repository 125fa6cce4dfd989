/*
 * Checks the hobby-use limit that runs when a repository is opened, against a certificate server
 * process started once for the class. startStub launches the server, reads its port from the first
 * output line, and appends every later line to requests; a system property points the checker at
 * it. Each test builds repositories with git fast-import. open then runs checker.update on a
 * background thread while the UI thread pumps SWT events and presses dialog buttons by label.
 * Outcomes are read from the thrown exception, the lines written to usage.txt and the requests the
 * server logged.
 */
package norterex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Hobby-Use limit on opening a repository; the certificate server is the refusing stand-in (stubs/LicenseServerStub.java).
 * The dialogs are answered by pressing their buttons.
 */
class HobbyLicenseCheckerTest {

  /**
   * Shared by all tests and destroyed after the last one.
   */
  private static Process stub;
  /**
   * Filled by the reader thread while tests read it, hence a copy-on-write list.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;
  private Display display;
  private HobbyLicenseChecker checker;

  @BeforeAll
  static void startStub() throws Exception {
    // Runs the server's single-file source with this JDK's java launcher; its error output is
    // merged so the reader sees every line.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/LicenseServerStub.java", "0")
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // The first line must read "port N"; any other first line would give a wrong URL or throw
    // here.
    final String port = reader.readLine().substring("port ".length());
    // A daemon thread, so it never keeps the JVM alive; it stops reading when the process is
    // destroyed and its output ends.
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    thread.setDaemon(true);
    thread.start();
    // Set before the checker is created in createChecker.
    System.setProperty("hobbyLicenseCheck.certificateServer.url", "http://localhost:" + port + "/");
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @BeforeEach
  void createChecker() throws Exception {
    final ResponseData data = new ResponseData();
    data.put("LicenseId", "Tq7HobbyUse");
    data.put("Name", "Jane Doe");
    data.put("ValidUntil", "2099-12-31");
    // A hobby license whose fields are parsed from the response data together with the raw license
    // bytes.
    final License license = new License("LicenseId: Tq7HobbyUse\n".getBytes(StandardCharsets.UTF_8), LicenseInfo3.parse(data, LicenseType.hobby));
    // The certificates directory and usage.txt are per test, so each test starts with no stored
    // certificate and an empty usage log.
    checker = HobbyLicenseChecker.create(license, dir.resolve("certificates"), CertificateStore.getInstance(), new MessageBundle(dir.resolve("usage.txt")),
      new ProcessContext() {
      });
    // A display for this thread, disposed after each test.
    display = ThreadChecker.getDisplay();
  }

  @AfterEach
  void disposeDisplay() {
    display.dispose();
  }

  @Test
  void severalAuthorsAreRefusedAndASingleAuthorIsAllowed() throws Exception {
    // One author across all commits passes with no dialog and nothing thrown.
    assertNull(open(repository("single", 1), List.of()));

    // Four authors taking turns are refused; the single dialog is closed with OK.
    final Throwable refused = open(repository("several", 4), List.of("OK"));
    assertInstanceOf(CancelException.class, refused);
    // usage.txt accumulates across both opens: a private check that succeeded, then one that
    // failed.
    assertEquals(List.of("hobbyUsage.private", "hobbyUsage.private.success", "hobbyUsage.private", "hobbyUsage.private.failure"), usage());
  }

  @Test
  void publicRemoteNeedsConsentAndACertificateTheServerRefuses() throws Exception {
    final Path repository = repository("public", 4);
    // A public-looking https remote makes the repository count as public.
    git(repository, "remote", "add", "origin", "https://localhost/public.git");
    // origin/main points 20 commits behind main, so the remote already has the first 90 of the 110
    // commits.
    git(repository, "update-ref", "refs/remotes/origin/main", "main~20");

    // Declining to open sends nothing to the server and logs the denied upload.
    assertInstanceOf(CancelException.class, open(repository, List.of("Don't Open Repository", "OK")));
    assertTrue(usage().contains("hobbyUsage.public.uploadDenied"));
    assertTrue(requests.isEmpty(), requests.toString());

    // Choosing to verify sends exactly one certify request, which the server refuses.
    assertInstanceOf(CancelException.class, open(repository, List.of("Verify Repository", "OK")));
    assertEquals(List.of("POST /certify"), requests);
    assertTrue(usage().contains("hobbyUsage.public.certificate.failed"));

    // refused before: not asked again, nothing sent
    assertInstanceOf(CancelException.class, open(repository, List.of("OK")));
    assertEquals(List.of("POST /certify"), requests);
  }

  /**
   * Opens the repository in a background thread and answers the dialogs by the labels given, in order.
   *
   * @return what the check threw
   */
  private Throwable open(Path repository, List<String> answers) throws Exception {
    // HEAD is resolved on the test thread before the check starts.
    final ObjectKey head = ObjectKeyFactory.parse(git(repository, "rev-parse", "HEAD"));
    // Any throwable is returned as the value rather than failing the future, so done.get() yields
    // the check's failure without wrapping.
    final CompletableFuture<Throwable> done = CompletableFuture.supplyAsync(() -> {
      // The repository is closed before the future completes.
      try (Repository3 repo = Repository3.open2(repository, null, ConfigScope2.DEFAULT)) {
        final StoreOptions options = new StoreOptions(ConfigScope2.DEFAULT);
        checker.update(Set.of(head), RemoteInfo.loadFromRepository(repo, options), () -> repo, new TaskMonitor(repo), new RepoQueryRunner(repo, options));
        return null;
      }
      catch (Throwable e) {
        return e;
      }
    });
    // Waking the display makes the loop below re-check done instead of sleeping until the next
    // event.
    done.whenComplete((result, e) -> display.wake());

    final Deque<String> pending = new ArrayDeque<>(answers);
    final List<String> unexpected = new ArrayList<>();
    final Set<Shell> shown = new HashSet<>();
    // Polls every 20 ms for dialogs to answer.
    display.timerExec(20, new Runnable() {
      @Override
      public void run() {
        for (Shell shell : display.getShells()) {
          // answered once its dialog runs, not while it opens
          if (shell.isVisible() && !shown.add(shell)) {
            // With no answer left, or no button of the expected label on this shell, it counts as
            // unexpected and is disposed so the check can go on.
            final Button button = pending.isEmpty() ? null : find(shell, pending.peek());
            if (button == null) {
              unexpected.add(shell.getText());
              shell.dispose();
              continue;
            }
            // The answer is taken off before the press so it is never used twice.
            pending.remove();
            button.notifyListeners(SWT.Selection, new Event());
          }
        }
        // Stops rescheduling once the check has finished.
        if (!done.isDone()) {
          display.timerExec(20, this);
        }
      }
    });
    // The UI thread must keep dispatching for the check's dialogs to appear and close; it sleeps
    // when idle until an event or the wake.
    while (!done.isDone()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    assertEquals(List.of(), unexpected, "dialogs without the answer expected");
    assertEquals(List.of(), List.copyOf(pending), "answers not given");
    return done.get();
  }

  /**
   * Depth-first in child order; returns the first button whose text equals label, or null.
   */
  private static Button find(Composite parent, String label) {
    for (Control control : parent.getChildren()) {
      if (control instanceof Button button && label.equals(button.getText())) {
        return button;
      }
      if (control instanceof Composite composite) {
        final Button found = find(composite, label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * A repository of 110 commits on main, by as many authors as given, taking turns.
   */
  private Path repository(String name, int authors) throws Exception {
    final Path repository = dir.resolve(name);
    // Runs from dir with the target path as argument, so the repository directory is created by
    // init.
    git(dir, "init", "-q", "-b", "main", repository.toString());
    final StringBuilder stream = new StringBuilder();
    for (int i = 0; i < 110; i++) {
      // Commit i is by Dev(i mod authors), 60 seconds after the previous one; with 4 authors,
      // commits 0, 4, 8 and so on are all by Dev0.
      final String person = "Dev" + i % authors + " <dev" + i % authors + "@example.org> " + (1700000000 + i * 60) + " +0000";
      // Each commit on refs/heads/main in one stream continues from the previous one, so the 110
      // commits form a single line of history.
      stream.append("commit refs/heads/main\nauthor ").append(person).append("\ncommitter ").append(person)
        .append("\ndata 8\ncommit ").append((char) ('a' + i % 26)).append("\n\n");
    }
    final Process process = new ProcessBuilder("git", "fast-import", "--quiet").directory(repository.toFile()).redirectErrorStream(true).start();
    process.getOutputStream().write(stream.toString().getBytes(StandardCharsets.UTF_8));
    // Closing stdin ends the import stream.
    process.getOutputStream().close();
    // Output is read fully before waitFor, so a full pipe cannot stall the import; it becomes the
    // failure message.
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    return repository;
  }

  private List<String> usage() throws Exception {
    // Lines written through the message bundle given to the checker in createChecker.
    return Files.readAllLines(dir.resolve("usage.txt"));
  }
}
