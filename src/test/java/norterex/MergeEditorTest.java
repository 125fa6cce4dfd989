/*
 * Drives the merge editor against real git repositories built in a temporary directory, through
 * the same pane actions and buttons a user would trigger. Each test commits a base f.txt with
 * commit, then creates either a conflicting merge or work-tree edits, opens the editor on a
 * Repository from repository(), and pumps pending SWT events with flush before acting or
 * asserting. Outcomes are checked through the file on disk, git diff output, or the panes' top
 * lines. The display taken when the test instance is built is disposed after each test.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static norterex.GitTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MergeEditorTest {

  @TempDir
  Path dir;

  /**
   * JUnit's default per-method lifecycle builds a new instance for each test, so each test takes
   * the display here and disposeDisplay disposes it afterwards.
   */
  private final Display display = ThreadChecker.getDisplay();

  @AfterEach
  void disposeDisplay() {
    display.dispose();
  }

  @Test
  void conflictSolverTakesOursWithTheLineAndTheirsWithTheSideButton() throws Exception {
    commit("one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten\n");
    git(dir, "checkout", "-qb", "topic");
    write(dir, "f.txt", "one\ntwo\nTHREE theirs\nfour\nfive\nsix\nseven\neight\nNINE theirs\nten\n");
    git(dir, "commit", "-qam", "theirs");
    git(dir, "checkout", "-q", "main");
    write(dir, "f.txt", "one\ntwo\nthree ours\nfour\nfive\nsix\nseven\neight\nnine ours\nten\n");
    git(dir, "commit", "-qam", "ours");
    git(dir, "merge", "-q", "topic");

    final MergeEditor editor = MergeEditor.openConflictSolver(new WindowHost() {}, repository(), FilePathSpec.parse("f.txt"));
    flush();
    assertEquals(2, editor.middlePane.getContent().lines().filter(line -> line.startsWith("<<<<<<< ")).count());
    for (SideButton side : new SideButton[]{editor.leftButton, editor.rightButton}) {
      // A side button counts as fitting only if every ancestor up to the shell is at least as wide
      // as the button's width hint.
      final int width = ((GridData)side.getButton().getLayoutData()).widthHint;
      for (Control control = side.getButton(); control != editor.getShell(); control = control.getParent()) {
        assertTrue(control.getSize().x >= width, "width of " + control);
      }
    }
    final StyledText ours = (StyledText)editor.leftPane.getControl();
    ours.setCaretOffset(ours.getOffsetAtLine(2));
    action(editor, ApplyLineToMiddleAction.class, editor.leftPane).run();
    final StyledText theirs = (StyledText)editor.rightPane.getControl();
    theirs.setSelection(theirs.getOffsetAtLine(8), theirs.getOffsetAtLine(9));
    click(editor.rightButton.getButton());
    final Path usage = dir.resolve(".git/usage-statistics.txt");
    // Saving is recorded through a bundle pointed at a file under .git, and the bundle is reset
    // afterwards so later tests record nothing; the save writes exactly one "file.written" entry.
    Telemetry.setBundle(new MessageBundle(usage));
    try {
      editor.save();
    }
    finally {
      Telemetry.setBundle(null);
    }
    assertEquals("file.written\n", Files.readString(usage));

    assertEquals("one\ntwo\nthree ours\nfour\nfive\nsix\nseven\neight\nNINE theirs\nten\n", Files.readString(dir.resolve("f.txt")));
    assertEquals("Apply Selection to Middle from Theirs", editor.rightButton.getButton().getToolTipText());
  }

  @Test
  void indexEditorStagesAndDiscardsLinesAndAnInnerLineDifference() throws Exception {
    commit("one\ntwo\nthree\nfour\nfive\nsix\nseven\neight quick brown fox\nnine\n");
    write(dir, "f.txt", "one\nTWO\nthree\nfour\nFIVE\nsix\nseven\neight slow brown cat\nnine\n");

    // Without a merge there is no conflict to solve, so the conflict solver refuses to open and
    // the index editor is used instead.
    assertThrows(RepoException.class, () -> MergeEditor.openConflictSolver(new WindowHost() {}, repository(), FilePathSpec.parse("f.txt")));
    final MergeEditor editor = MergeEditor.openIndexEditor(new WindowHost() {}, repository(), FilePathSpec.parse("f.txt"));
    flush();
    final StyledText workTree = (StyledText)editor.rightPane.getControl();
    workTree.setCaretOffset(workTree.getOffsetAtLine(1));
    action(editor, ApplyLineToMiddleAction.class, editor.rightPane).run();
    final StyledText index = (StyledText)editor.middlePane.getControl();
    index.setSelection(index.getOffsetAtLine(4), index.getOffsetAtLine(5));
    action(editor, ApplySelectionToRightAction.class, editor.middlePane).run();
    workTree.setCaretOffset(workTree.getOffsetAtLine(7) + "eight s".length());
    action(editor, ApplyInnerLineDifferenceToMiddleAction.class, editor.rightPane).run();
    editor.save();

    assertEquals("-two\n+TWO\n-eight quick brown fox\n+eight slow brown fox", changes(git(dir, "diff", "--cached", "-U0")));
    assertEquals("-eight slow brown fox\n+eight slow brown cat", changes(git(dir, "diff", "-U0")));
  }

  @Test
  void sidePanesFollowTheMiddleToTheMappedLines() throws Exception {
    commit(lines(0, 200));
    write(dir, "f.txt", lines(0, 10) + lines(1000, 1030) + lines(10, 200));

    final MergeEditor editor = MergeEditor.openIndexEditor(new WindowHost() {}, repository(), FilePathSpec.parse("f.txt"));
    flush();
    editor.scrollSync.scrollTo(50);
    flush();
    assertEquals(50, editor.middlePane.getTopLine());
    assertEquals(50, editor.leftPane.getTopLine());
    assertEquals(80, editor.rightPane.getTopLine());
  }

  private void commit(String text) throws Exception {
    GitTestSupport.init(dir);
    write(dir, "f.txt", text);
    git(dir, "add", "f.txt");
    git(dir, "commit", "-qm", "base");
  }

  private Repository repository() {
    // Runs git from PATH synchronously on the calling thread through Runnable::run.
    final ProcessCommand git = new ProcessCommand(Path.of("git"), Runnable::run, ProcessMode.DEFAULT, CommandAction.NO_OP);
    return new Repository(new CommandContext(dir, new ProcessContext() {}), new ForwardingCommandRunner(git), new StoreOptions(ConfigScope2.DEFAULT));
  }

  private void flush() {
    // Twenty rounds, each dispatching until the queue is empty, so events posted while handling
    // one round still get handled in a later one.
    for (int i = 0; i < 20; i++) {
      while (display.readAndDispatch()) {
        // handle what is pending
      }
    }
  }

  private static PaneAction action(MergeEditor editor, Class<? extends PaneAction> type, SourcePane source) {
    // Picks the first registered action of the given class whose source is the given pane; throws
    // if there is none.
    return editor.actions.stream().filter(action -> type.isInstance(action) && action.sourcePane == source).findFirst().orElseThrow();
  }

  private static void click(Control button) {
    // Sends a synthetic left-button press and release at (2, 2) straight to the control's
    // listeners.
    for (int type : new int[]{SWT.MouseDown, SWT.MouseUp}) {
      final Event event = new Event();
      event.button = 1;
      event.x = 2;
      event.y = 2;
      button.notifyListeners(type, event);
    }
  }

  private static String changes(String diff) {
    // Keeps only removed and added content lines; a second character of '-' or '+' rules out the
    // "---" and "+++" file headers, so "-two" stays while "--- a/f.txt" goes.
    return diff.lines().filter(line -> line.matches("[-+][^-+].*")).collect(Collectors.joining("\n"));
  }

  private static String lines(int from, int to) {
    return IntStream.range(from, to).mapToObj(i -> "line " + i + "\n").collect(Collectors.joining());
  }
}
