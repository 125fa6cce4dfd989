/*
 * Drives a repository window against real git repositories built under a temporary home, on an SWT
 * display whose events the test pumps itself. Each test makes repositories with the git helpers
 * and opens the window through open, which also sets shell and repositoryMenu for the other
 * helpers. It then acts on widgets by setting a selection or firing Selection and Show events
 * directly, and waits with await. await dispatches events one at a time until a value appears or
 * 20 seconds pass. A dialog is answered by onDialog, which must be scheduled before the command
 * that opens it, so that its timer is pending when the dialog shows.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.EditCommitTest.controls;
import static norterex.GitTestSupport.commit;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The repository window as Main's main window opens it (RepositoryWindow, behind a professional licence made in memory):
 * selection, modes, My History, refresh, progress and Copy Message; the filter bar, the standard settings and the
 * commands of the menus; the Files actions.
 */
class RepositoryViewTest {
  /**
   * A new folder for each test; it is handed to the activation manager and holds the settings file
   * and every repository the tests create.
   */
  @TempDir
  Path home;
  private ExecutorService executor;
  private Display display;
  private AppContext app;
  private Shell shell;
  private Menu repositoryMenu;
  /**
   * Collects the commands the window runs and their output; the tests read it by filling a
   * StyledText with fillText.
   */
  private final OutputModel output = new OutputModel();
  /**
   * Counts the calls of tryConnect on the connector that open installs; the progress test compares
   * it before and after an operation.
   */
  private final AtomicInteger connects = new AtomicInteger();

  @BeforeEach
  void createApp() throws Exception {
    // Background work of the window runs here; dispose stops it before the display goes.
    executor = Executors.newCachedThreadPool();
    display = ThreadChecker.getDisplay();
    // The licence fields are given as a response would carry them and parsed, and the id marks the
    // professional licence that the menu commands tested below require.
    final ResponseData license = new ResponseData();
    license.put("LicenseId", "Tq7Professional");
    license.put("Name", "Jane Doe");
    license.put("ValidUntil", "2099-12-31");
    final ActivationManager activationManager = Main.createActivationManager(home, executor);
    activationManager.setLicense(LicenseInfo3.parse(license, null), null, null);
    // The settings file lies in home, so a fresh SettingsStore on the same path reads back what
    // the window saved, as the settings test does.
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(home.resolve(Main.SETTINGS_FILE)), activationManager, executor);
  }

  /**
   * Closes the window and ends the background work before the display: a later call for the display would make another.
   */
  @AfterEach
  void dispose() throws InterruptedException {
    // The integrate step of the menu test sets this property, and it must not carry over into a
    // later test in the same JVM.
    System.clearProperty("standard.feature.integrate.runMultipleStepsAtOnce");
    shell.dispose();
    executor.shutdownNow();
    executor.awaitTermination(10, TimeUnit.SECONDS);
    display.dispose();
  }

  @Test
  void aSelectedCommitShowsItsMessageFilesAndDiffCopiesItsMessageAndIsSelectedAgainAfterTheRefs() throws Exception {
    final Path work = repository();
    final String first = git(work, "rev-parse", "HEAD");
    Files.writeString(work.resolve("a.txt"), "one\ntwo\n");
    Files.writeString(work.resolve("b.txt"), "b\n");
    git(work, "add", "a.txt", "b.txt");
    git(work, "commit", "-q", "-m", "second\n\nwith a body");
    open(work);
    final Table log = table("Message");
    await(() -> log.getItemCount() == 2);

    // Row 0 is the newest commit "second", which changed a.txt and added b.txt.
    select(log, 0);
    // File rows are a status letter, a space and the path, so "M a.txt" is the modified file.
    final Table files = await(() -> tableWith("M a.txt"));
    assertEquals(List.of("M a.txt", "A b.txt"), rows(files));
    // substring(2) drops the status and the space, so the order of the paths must equal git's own
    // list.
    assertEquals(git(work, "show", "--name-only", "--format=", "HEAD"), String.join("\n", rows(files).stream().map(row -> row.substring(2)).toList()));
    // Text comes before the message in the text field, so the check looks for the message after a
    // line break.
    await(() -> controls(shell, Text.class).stream().anyMatch(text -> text.getText().contains("\nsecond\n\nwith a body")));
    select(files, 0);
    // The diff view is the only StyledText with a context menu.
    final StyledText diff = controls(shell, StyledText.class).stream().filter(text -> text.getMenu() != null).findFirst().orElseThrow();
    await(() -> !diff.getText().isEmpty());
    // Only hunk headers and changed lines are compared, so the view may lay out headers and
    // context in its own way.
    assertEquals(changedLines(git(work, "show", "-U0", "--format=", "HEAD", "--", "a.txt")), changedLines(diff.getText()));
    select(files, 1);
    await(() -> diff.getText().contains("+b"));
    assertEquals(changedLines(git(work, "show", "-U0", "--format=", "HEAD", "--", "b.txt")), changedLines(diff.getText()));

    runMenu(log, "Copy Message");
    assertEquals("second\n\nwith a body", new Clipboard(display).getContents(TextTransfer.getInstance()));

    // The older commit is selected before the mode changes, so the return to My History must
    // restore row 1 and not keep the row that the ref selection moved to.
    select(log, 1);
    showMode("All Branches + Tags");
    final Table refs = table("Ref");
    await(() -> row(refs, "main") >= 0);
    select(refs, row(refs, "main"));
    // Selecting the ref main moves the log's selection to the commit it points to, the newest one.
    await(() -> log.getSelectionIndex() == 0);
    showMode("My History");
    await(() -> log.getSelectionIndex() == 1);
    assertEquals(first, ((GraphCommit)log.getItem(1).getData()).getId().getName());

    // a refresh shows no diff of the commit selected before
    commit(work, "c.txt", "third");
    await(() -> log.getItemCount() == 3);
    // The test waits a second so that a late diff load for the old selection would have arrived
    // before the diff is checked to be empty.
    final long settled = System.currentTimeMillis() + 1000;
    await(() -> System.currentTimeMillis() > settled);
    assertEquals("", diff.getText());
  }

  @Test
  void myHistoryPairsABranchAheadAndBehindItsUpstreamWithBothCountsAndSelectsTheBranch() throws Exception {
    final Path origin = home.resolve("origin.git");
    git(home, "init", "-q", "--bare", "-b", "main", origin.toString());
    final Path work = home.resolve("work");
    git(home, "clone", "-q", origin.toString(), work.toString());
    commit(work, "a.txt", "first");
    git(work, "push", "-q", "-u", "origin", "main");
    final Path other = home.resolve("other");
    git(home, "clone", "-q", origin.toString(), other.toString());
    commit(other, "c.txt", "theirs");
    git(other, "push", "-q", "origin", "main");
    commit(work, "b.txt", "ours");
    git(work, "fetch", "-q");
    git(work, "branch", "topic");
    final RepoViewModel view = open(work);

    // The indented upstream row carries the counts: work's main has one commit not on origin/main,
    // and origin/main has the other clone's commit.
    final Table history = await(() -> tableWith("    origin/main  \u21911 \u21931"));
    assertEquals(List.of("main \u2192 origin/main", "    origin/main  \u21911 \u21931", "topic"), rows(history));
    // Row 2 is the local branch topic; Set Upstream makes it the upstream of the current branch
    // main, which git records as branch.main.merge.
    select(history, 2);
    runMenu(history, "Set Upstream");
    await(() -> "refs/heads/topic".equals(git(work, "config", "--default", "", "branch.main.merge")));
    // Setting the selected ref from code selects its row, row 0 for main.
    view.setSelectedRef(Ref2.of("main"));
    assertEquals(0, history.getSelectionIndex());
  }

  @Test
  void theProgressLineSaysPleaseWaitWhileTheGraphLoadsAndACommitMadeThroughTheOperationQueueShowsInTheLog() throws Exception {
    final Path work = repository();
    final RepoViewModel view = open(work);
    final Table log = table("Message");
    // An array because a lambda cannot assign a local; the |= keeps the flag true once "Please
    // wait" has been seen. The wait then ends only after the log shows the one commit and the
    // progress text is empty again.
    final boolean[] waited = new boolean[1];
    await(() -> (waited[0] |= view.progress.getText().equals("Please wait")) && log.getItemCount() == 1 && view.progress.getText().isEmpty());
    await(() -> connects.get() > 0);
    // Connections made by the first load; the operation must cause at least one more.
    final int connected = connects.get();

    // An operation with no locked roots that commits with git directly, beside the window's own
    // repository session; the log must still pick up the new commit.
    view.getOperationQueue().execute(new OperationTask() {
      public Set getLockedRoots() {
        return Set.of();
      }

      public OperationResult execute(Repository session, MessageSource messages, ChangeNotifier notifier, ProgressMonitor monitor, LineListener listener) {
        try {
          commit(work, "b.txt", "second");
        }
        catch (Exception e) {
          throw new IllegalStateException(e);
        }
        return null;
      }
    }, new OperationTitle("Commit"));
    await(() -> rows(log).equals(List.of("second", "first")));
    await(() -> connects.get() > connected);
  }

  @Test
  void theFilesActionsOfAConflictedFileAreTheConflictSolverAndInvestigateAndOpenTheConflictSolver() throws Exception {
    final Path work = repository();
    // topic and main change a.txt differently, so the merge of topic leaves a.txt conflicted.
    git(work, "checkout", "-q", "-b", "topic");
    commit(work, "a.txt", "theirs");
    git(work, "checkout", "-q", "main");
    commit(work, "a.txt", "ours");
    git(work, "merge", "-q", "topic");
    // An untracked file in a subfolder and a staged new file give the work tree three kinds of
    // status next to the conflict.
    GitTestSupport.write(work, "sub/u.txt", "untracked");
    GitTestSupport.write(work, "n.txt", "added");
    git(work, "add", "n.txt");
    open(work);
    showMode("Work Tree");
    final Tree workTree = controls(shell, Tree.class).get(0);
    // Top-level items are a.txt, n.txt and the folder sub/, so three while u.txt sits inside the
    // folder.
    await(() -> workTree.getItemCount() == 3);
    assertEquals(git(work, "status", "--porcelain", "--untracked-files=all"), "UU a.txt\nA  n.txt\n?? sub/u.txt");
    assertEquals(List.of("a.txt  Conflicted", "n.txt  Added", "sub/u.txt  Untracked"), paths(workTree.getItems(), ""));
    workTree.setSelection(List.of(workTree.getItems()).stream().filter(item -> item.getText().startsWith("a.txt")).findFirst().orElseThrow());
    // setSelection fires no event, so the Selection listeners that update the menu are called by
    // hand.
    workTree.notifyListeners(SWT.Selection, new Event());
    // For the conflicted file the conflict solver and Investigate are enabled, while the index
    // editor is not.
    assertEquals(List.of(true, false, true), List.of("Conflict Solver", "Index Editor", "Investigate").stream().map(text -> menuItem(workTree, text).isEnabled()).toList());
    runMenu(workTree, "Conflict Solver");
    // The conflict solver opens as its own shell, marked by its windowKey data.
    assertTrue(List.of(display.getShells()).stream().anyMatch(window -> "conflictSolver".equals(window.getData("windowKey"))));
  }

  @Test
  void theRefsMenuShowsTheFilterBarWhoseTextFiltersTheRefs() throws Exception {
    final Path work = repository();
    git(work, "branch", "feature");
    git(work, "tag", "v1");
    open(work);
    showMode("All Branches + Tags");
    final Table refs = table("Ref");
    // Three refs: main, feature and the tag v1.
    await(() -> refs.getItemCount() == 3);
    // The filter field is the Text with the SEARCH style.
    final Text filter = controls(shell, Text.class).stream().filter(text -> (text.getStyle() & SWT.SEARCH) != 0).findFirst().orElseThrow();
    assertFalse(filter.getVisible());

    runMenu(refs, "Show filter input field.");
    assertTrue(filter.getVisible());
    filter.setText("ma");
    // "ma" occurs in main only, not in feature or v1.
    assertEquals(List.of("main"), rows(refs));
    click(shell, "Hide");
    assertFalse(filter.getVisible());
    // Hiding the bar also drops the filter, so all three refs are listed again.
    assertEquals(3, refs.getItemCount());
  }

  @Test
  void advancedModeOfStdYmlEnablesResetToDefaultWhichDropsTheRepositorysSettings() throws Exception {
    final Path work = repository();
    // The settings key of a repository is its absolute path after "repository.".
    final String key = "repository." + work.toAbsolutePath();
    // Advanced mode is stored before the window opens; the menu's enablement follows what was
    // stored at that time.
    StandardSettings.create(home, new SettingsSaver(), Set.of()).setAdvancedEnabled(false);
    app.getSettings().setValue(open(work).getRepository(), "custom");
    assertEquals("custom", new SettingsStore(home.resolve(Main.SETTINGS_FILE)).getValues().get(key));
    assertFalse(repositoryItem("Reset to Default").isEnabled());
    // open replaces shell, so the first window is closed here, before the second opens.
    shell.dispose();

    StandardSettings.create(home, new SettingsSaver(), Set.of()).setAdvancedEnabled(true);
    open(work);
    final MenuItem reset = repositoryItem("Reset to Default");
    assertTrue(reset.isEnabled());
    // Reset to Default removes the repository's key from the settings file, not just its value.
    reset.notifyListeners(SWT.Selection, new Event());
    assertFalse(new SettingsStore(home.resolve(Main.SETTINGS_FILE)).getValues().containsKey(key));
  }

  @Test
  void commandsOfTheMenusChangeTheRepositoryAndTheLogShowsIt() throws Exception {
    final Path origin = home.resolve("origin.git");
    git(home, "init", "-q", "--bare", "-b", "main", origin.toString());
    final Path work = home.resolve("work");
    git(home, "clone", "-q", origin.toString(), work.toString());
    commit(work, "a.txt", "first");
    git(work, "push", "-q", "-u", "origin", "main");
    commit(work, "b.txt", "second");
    // Git-flow names and prefixes, so that Start Feature and Finish Feature know their branches;
    // the version tag prefix is empty.
    for (String[] entry : new String[][]{{"branch.master", "main"}, {"branch.develop", "develop"}, {"prefix.feature", "feature/"},
                                         {"prefix.release", "release/"}, {"prefix.hotfix", "hotfix/"}, {"prefix.support", "support/"}}) {
      git(work, "config", "gitflow." + entry[0], entry[1]);
    }
    git(work, "config", "gitflow.prefix.versiontag", "");
    // A separate repository, added later as the submodule lib.
    final Path library = home.resolve("library");
    git(home, "init", "-q", "-b", "main", library.toString());
    commit(library, "lib.txt", "lib");
    open(work);
    final Table log = table("Message");
    await(() -> log.getItemCount() == 2);

    // the log's commit
    select(log, 0);
    // Scheduled before the command, whose dialog would otherwise open with no one to answer it.
    onDialog("Edit Message", dialog -> {
      controls(dialog, Text.class).get(0).setText("better");
      click(dialog, "Set Message");
    });
    runMenu(log, "Edit Message");
    // In the log, column 2 holds the message and column 3 the author.
    await(() -> log.getItem(0).getText(2).equals("better"));
    assertEquals("better", git(work, "log", "-1", "--format=%B"));

    select(log, 0);
    onDialog("Edit Author", dialog -> {
      controls(dialog, Text.class).get(0).setText("Jane");
      controls(dialog, Text.class).get(1).setText("jane@example.com");
      click(dialog, "Set Author");
    });
    runMenu(log, "Edit Author");
    await(() -> log.getItem(0).getText(3).equals("Jane"));
    assertEquals("Jane <jane@example.com>", git(work, "log", "-1", "--format=%an <%ae>"));

    select(log, 0);
    onDialog("Create Tag", dialog -> {
      controls(dialog, Text.class).get(0).setText("v1");
      click(dialog, "Create");
    });
    runMenu(log, "Create Tag");
    await(() -> refs(log, 0).contains("refs/tags/v1"));
    assertEquals("v1", git(work, "tag"));
    // A StyledText used only to read the output model through fillText.
    final StyledText shown = new StyledText(shell, SWT.NONE);
    output.fillText(shown);
    // The output begins with the tag command as run, with the full commit id.
    assertTrue(shown.getText().startsWith("git tag v1 " + git(work, "rev-parse", "HEAD")), shown.getText());

    // the refs' selection
    showMode("All Branches + Tags");
    final Table refs = table("Ref");
    select(refs, row(refs, "v1"));
    runMenu(refs, "Delete Tag");
    await(() -> !refs(log, 0).contains("refs/tags/v1"));
    assertEquals("", git(work, "tag"));

    // After this push, origin's main holds the edited commits, so the other clone builds on them.
    git(work, "push", "-q", "origin", "main");
    final Path other = home.resolve("other");
    git(home, "clone", "-q", origin.toString(), other.toString());
    final String third = commit(other, "c.txt", "third");
    // The other clone adds "third" on main and also pushes it as the new branch other.
    git(other, "push", "-q", "origin", "main", "main:refs/heads/other");
    runMenu(refs, "Fetch");
    await(() -> rows(log).contains("third"));
    assertEquals(third, git(work, "rev-parse", "origin/main"));
    await(() -> {
      output.fillText(shown);
      // The fetch is shown as two commands, the plain fetch first and then a forced fetch of the
      // tags.
      return shown.getText().contains("\ngit fetch --tags --force origin\n");
    });
    assertTrue(shown.getText().startsWith("git fetch --progress --recurse-submodules=no origin\n") && shown.getText().contains("-> origin/main"), shown.getText());
    select(log, rows(log).indexOf("third"));
    final boolean[] errorAnswered = new boolean[1];
    // "third" is on origin/main already, so editing its message is refused with an error dialog.
    // The answer to the error is scheduled only once Set Message is clicked.
    onDialog("Edit Message", dialog -> {
      controls(dialog, Text.class).get(0).setText("pushed");
      click(dialog, "Set Message");
      onDialog("Error", error -> {
        click(error, "OK");
        errorAnswered[0] = true;
      });
    });
    runMenu(log, "Edit Message");
    await(() -> errorAnswered[0]);
    output.fillText(shown);
    assertEquals("", shown.getText(), "a command refused before git runs empties the output");

    git(work, "checkout", "-q", "-b", "topic");
    commit(work, "t.txt", "topic work");
    git(work, "push", "-q", "-u", "origin", "topic");
    // Integration runs without its progress display, pushes its result and runs its steps at once,
    // so no further dialogs stop it.
    app.getSettings().setBoolean("std.integrate.progress", false);
    app.getSettings().setBoolean("stdFeatureIntegratePush", true);
    System.setProperty("standard.feature.integrate.runMultipleStepsAtOnce", "true");
    await(() -> row(refs, "topic") >= 0);
    select(refs, row(refs, "topic"));
    onDialog("Integrate Feature", dialog -> click(dialog, "Integrate"));
    runMenu(refs, "Integrate Feature");
    // Integrating topic leaves main at "third" and puts topic's commit directly on "third", both
    // locally and on origin.
    await(() -> third.equals(git(work, "rev-parse", "topic^")) && third.equals(git(work, "rev-parse", "origin/topic^")));
    assertEquals(third, git(work, "rev-parse", "main"));
    await(() -> rows(log).indexOf("topic work") == 0 && rows(log).indexOf("third") == 1);

    // topic is the current branch, so setting the upstream to origin/other changes
    // branch.topic.merge.
    select(refs, row(refs, "origin/other"));
    runMenu(refs, "Set Upstream");
    await(() -> "refs/heads/other".equals(git(work, "config", "--default", "", "branch.topic.merge")));
    assertEquals("origin/other", git(work, "rev-parse", "--abbrev-ref", "topic@{upstream}"));
    await(() -> controls(shell, Table.class).stream().anyMatch(table -> rows(table).contains("topic \u2192 origin/other")));

    // Features start from develop, so develop is created at main's commit "third".
    git(work, "checkout", "-q", "main");
    git(work, "branch", "develop");
    onDialog("Start Feature", dialog -> {
      // The name "bad..name" is refused by git; its error comes in a second dialog with the same
      // title, answered from the first dialog's answer.
      controls(dialog, Text.class).get(0).setText("bad..name");
      click(dialog, "Start");
      onDialog("Start Feature", error -> {
        click(error, "OK");
        errorAnswered[0] = true;
      });
    });
    // Reset after scheduling, since the flag is still true from the refused edit; the timers run
    // only once events are dispatched.
    errorAnswered[0] = false;
    runMenu(refs, "Start Feature");
    await(() -> errorAnswered[0]);
    output.fillText(shown);
    final int fatal = shown.getText().indexOf("fatal: ");
    // git's error line appears once in the output, and in red.
    assertEquals(shown.getText().lastIndexOf("fatal: "), fatal, "git's error shows once: " + shown.getText());
    assertEquals(display.getSystemColor(SWT.COLOR_RED), shown.getStyleRangeAtOffset(fatal).foreground);
    onDialog("Start Feature", dialog -> {
      controls(dialog, Text.class).get(0).setText("login");
      click(dialog, "Start");
    });
    runMenu(refs, "Start Feature");
    // The new branch feature/login points at "third" and is checked out.
    await(() -> refs(log, rows(log).indexOf("third")).contains("refs/heads/feature/login"));
    assertEquals("feature/login", git(work, "branch", "--show-current"));
    commit(work, "l.txt", "login");
    await(() -> row(refs, "feature/login") >= 0);
    select(refs, row(refs, "feature/login"));
    runMenu(refs, "Finish Feature");
    // Finishing the feature merges it into develop with a merge commit and leaves develop checked
    // out.
    await(() -> rows(log).contains("Merge branch 'feature/login' into develop"));
    assertEquals("develop", git(work, "branch", "--show-current"));

    // the files' selection
    git(work, "submodule", "add", "-q", library.toString(), "lib");
    git(work, "commit", "-q", "-m", "add lib");
    await(() -> rows(log).indexOf("add lib") == 0);
    select(log, 0);
    final Table[] files = new Table[1];
    // An array again for the lambda; the wait ends when a file table lists the submodule added by
    // "add lib".
    await(() -> (files[0] = controls(shell, Table.class).stream().filter(table -> rows(table).contains("A lib")).findFirst().orElse(null)) != null);
    select(files[0], row(files[0], "A lib"));
    final StyledText diff = controls(shell, StyledText.class).stream().filter(text -> text.getMenu() != null).findFirst().orElseThrow();
    await(() -> !diff.getText().isEmpty());
    // Unregistering asks for confirmation first, answered with the yes button.
    onDialog(Texts.getTitle(), dialog -> click(dialog, Texts.getYesLabel()));
    runMenu(diff, "Unregister Submodule");
    await(() -> git(work, "ls-files", "lib").isEmpty());
    final Tree workTree = controls(shell, Tree.class).get(0);
    // The work tree shows .gitmodules changed and lib removed.
    await(() -> List.of(workTree.getItems()).stream().map(TreeItem::getText).filter(text -> text.startsWith(".gitmodules") || text.equals("lib  Removed")).count() == 2);
    final List<String> indexed = git(work, "ls-files").lines().sorted().toList();
    // Some table lists exactly the files git indexes, in any order.
    await(() -> controls(shell, Table.class).stream().anyMatch(table -> rows(table).stream().sorted().toList().equals(indexed)));

    // The remote points at a path that does not exist, so the next fetch fails.
    git(work, "remote", "set-url", "origin", home.resolve("gone").toString());
    onDialog("Fetch", dialog -> click(dialog, "OK"));
    // Fetch from the repository menu asks first; the failure then opens the Output window.
    repositoryItem("Fetch").notifyListeners(SWT.Selection, new Event());
    final Shell outputWindow = await(() -> List.of(display.getShells()).stream().filter(window -> "Output".equals(window.getText())).findFirst().orElse(null));
    final StyledText outputText = controls(outputWindow, StyledText.class).get(0);
    await(() -> outputText.getText().startsWith("git fetch") && outputText.getText().contains("fatal: "));
    // The Output window shows more than five lines of text.
    assertTrue(outputText.getSize().y > 5 * outputText.getLineHeight());
    // The command line at the start is bold with no colour of its own, while git's error is red.
    assertEquals(SWT.BOLD, outputText.getStyleRangeAtOffset(0).fontStyle);
    assertNull(outputText.getStyleRangeAtOffset(0).foreground);
    assertEquals(display.getSystemColor(SWT.COLOR_RED), outputText.getStyleRangeAtOffset(outputText.getText().indexOf("fatal: ")).foreground);
  }

  /**
   * @return the hunk headers and the removed and added lines of a diff
   */
  private static List<String> changedLines(String diff) {
    // The lookahead skips the "--- " and "+++ " file headers. Hunk headers lose what git appends
    // after the closing @@, so "@@ -1 +1,2 @@ x" becomes "@@ -1 +1,2 @@".
    return diff.lines().filter(line -> line.matches("[-+](?![-+]{2} ).*|@@ .*")).map(line -> line.replaceFirst("^(@@ .* @@).*", "$1")).toList();
  }

  /**
   * @return the work tree's files with their labels, sorted by path
   */
  private static List<String> paths(TreeItem[] items, String directory) {
    final List<String> paths = new ArrayList<>();
    for (TreeItem item : items) {
      // Folder items end with "/" and their text prefixes their children, so "sub/" with "u.txt
      // Untracked" gives "sub/u.txt  Untracked".
      paths.addAll(item.getText().endsWith("/") ? paths(item.getItems(), directory + item.getText()) : List.of(directory + item.getText()));
    }
    return paths.stream().sorted().toList();
  }

  /**
   * @return the window's table with the row
   */
  private Table tableWith(String row) {
    // null when no table has the row yet, so await keeps waiting.
    return controls(shell, Table.class).stream().filter(table -> rows(table).contains(row)).findFirst().orElse(null);
  }

  /**
   * A repository under home/work whose branch main has the one commit "first".
   */
  private Path repository() throws Exception {
    final Path work = home.resolve("work");
    git(home, "init", "-q", "-b", "main", work.toString());
    commit(work, "a.txt", "first");
    return work;
  }

  private MenuItem repositoryItem(String text) {
    // The Show event lets the menu's listeners set enablement before it is read; throws when no
    // item has the text.
    repositoryMenu.notifyListeners(SWT.Show, new Event());
    return List.of(repositoryMenu.getItems()).stream().filter(item -> item.getText().equals(text)).findFirst().orElseThrow();
  }

  private RepoViewModel open(Path work) {
    shell = new Shell(display);
    shell.setLayout(new GridLayout(1, false));
    repositoryMenu = new Menu(shell, SWT.DROP_DOWN);
    // Stub connector: its data source answers null and each connect attempt is counted and fails
    // with null.
    final ProviderConnector connector = new ProviderConnector() {
      public ProviderDataSource getDataSource() {
        return graph -> null;
      }

      public ProviderSession tryConnect(GraphLayout graph) {
        connects.incrementAndGet();
        return null;
      }
    };
    final RepoViewModel view = RepositoryWindow.open(app, shell, work, connector, layout -> null, new ProcessContext() {}, output, repositoryMenu);
    shell.setSize(1200, 800);
    shell.open();
    return view;
  }

  /**
   * Every tool item with the mode's text in every tool bar is selected; setSelection fires no
   * event, so Selection is sent by hand.
   */
  private void showMode(String mode) {
    for (ToolBar bar : controls(shell, ToolBar.class)) {
      for (ToolItem item : bar.getItems()) {
        if (item.getText().equals(mode)) {
          item.setSelection(true);
          item.notifyListeners(SWT.Selection, new Event());
        }
      }
    }
  }

  private static List<String> rows(Table table) {
    // A table with several columns yields column 2, the log's message column; others yield column
    // 0.
    return List.of(table.getItems()).stream().map(item -> item.getText(table.getColumnCount() > 1 ? 2 : 0)).toList();
  }

  /**
   * -1 when no row has the text, which is why the tests wait for row(...) >= 0.
   */
  private static int row(Table table, String text) {
    return rows(table).indexOf(text);
  }

  private void select(Table table, int index) {
    // setSelection fires no event, so Selection is sent to run the table's listeners.
    table.setSelection(index);
    table.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * Runs the item of the control's context menu, which must be enabled.
   */
  private void runMenu(Control control, String text) {
    final MenuItem item = menuItem(control, text);
    assertTrue(item.isEnabled(), text + " is enabled");
    item.notifyListeners(SWT.Selection, new Event());
  }

  private static MenuItem menuItem(Control control, String text) {
    final Menu menu = control.getMenu();
    // Items and their enablement are read only after the Show event; throws when no item has the
    // text.
    menu.notifyListeners(SWT.Show, new Event());
    return List.of(menu.getItems()).stream().filter(candidate -> candidate.getText().equals(text)).findFirst().orElseThrow();
  }

  /**
   * Answers the dialog of the title once it opens.
   */
  private void onDialog(String title, Consumer<Shell> answer) {
    // The timer runs on the UI thread only while events are dispatched, by await or by a dialog's
    // own loop. It looks for the title every 50 ms and keeps rescheduling until the dialog
    // appears.
    display.timerExec(50, new Runnable() {
      @Override
      public void run() {
        final Shell dialog = List.of(display.getShells()).stream().filter(candidate -> candidate.getText().equals(title)).findFirst().orElse(null);
        if (dialog == null) {
          display.timerExec(50, this);
        }
        else {
          answer.accept(dialog);
        }
      }
    });
  }

  private static void click(Composite parent, String text) {
    // Fires the first button with the text and throws when there is none.
    controls(parent, Button.class).stream().filter(button -> button.getText().equals(text)).findFirst().orElseThrow()
      .notifyListeners(SWT.Selection, new Event());
  }

  /**
   * @return the full names of the refs the log's row shows
   */
  private static List<String> refs(Table log, int row) {
    // A row beyond the end gives an empty list, so a wait can ask while the log is still filling.
    return row < log.getItemCount() ? ((GraphCommit)log.getItem(row).getData()).getRefEntries().stream().map(entry -> entry.getRef().getFullName()).toList()
                                    : List.of();
  }

  private void await(Condition condition) throws Exception {
    // false becomes null, so the wait goes on until the condition holds.
    await((Value<Boolean>)() -> condition.holds() ? true : null);
  }

  /**
   * @return the first value other than null the supplier gives, the events dispatched one at a time in between
   */
  private <T> T await(Value<T> value) throws Exception {
    // 20 seconds for each wait; the assertion fails once the deadline has passed.
    final long end = System.currentTimeMillis() + 20000;
    for (T result = value.get(); ; result = value.get()) {
      if (result != null) {
        return result;
      }
      assertTrue(System.currentTimeMillis() < end, "timed out");
      // Sleeps only when no event was waiting, so pending events are worked off without delay.
      if (!display.readAndDispatch()) {
        Thread.sleep(10);
      }
    }
  }

  /**
   * @return the table of the window with a column of the name
   */
  private Table table(String column) {
    // Throws when no table has a column of the name.
    return controls(shell, Table.class).stream().filter(table -> List.of(table.getColumns()).stream().anyMatch(c -> c.getText().equals(column)))
      .findFirst().orElseThrow();
  }

  /**
   * Unlike the JDK's functional interfaces, both may throw checked exceptions, as the git helpers
   * do.
   */
  private interface Condition {
    boolean holds() throws Exception;
  }

  private interface Value<T> {
    T get() throws Exception;
  }
}
