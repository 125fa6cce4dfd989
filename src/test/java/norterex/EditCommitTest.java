/*
 * Rewrites commit metadata in a repository where each commit adds one file named after its
 * message. Both tests use a git ProcessCommand that runs on the calling thread and the display
 * from ThreadChecker, and dispose both in finally. The first test amends HEAD's author through the
 * Edit Author dialog, then rewrites the root commit's author with AuthorChangeTask. It checks that
 * messages, tree and work tree are unchanged. The second test rewrites the root commit's message
 * through the Edit Message dialog and pumps events until the handler reports a result.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class EditCommitTest {
  @TempDir
  Path home;

  @Test
  void authorOfHeadIsAmendedAndOfAnOlderCommitRewritten() throws Exception {
    Path work = commits("c1", "c2", "c3");
    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), Runnable::run, null);
    Display display = ThreadChecker.getDisplay();
    try {
      ProcessContext processContext = new ProcessContext() {};
      Repository repository = new Repository(new CommandContext(work, processContext), runner(git), new StoreOptions(ConfigScope2.DEFAULT));
      CommandContext context = new CommandContext(work, processContext, new TaskRunner(Runnable::run));
      CommandServices services = new CommandServices(new SettingsStore(home.resolve("settings.properties")).getWindowSettings(), new CommandConfig(IdentFormatter.GIT));
      CommitSource head = () -> Ref2.HEAD;
      String tree = git(work, "rev-parse", "HEAD^{tree}");
      // The selection's metadata author is "T", the same name the commit helper writes, which is
      // what the dialog shows first.
      CommitSelection selection = new CommitSelection(repository, git(work, "rev-parse", "HEAD"), new CommitMeta("T", "t@example.com", new Date(), 0), null);

      new EditAuthorCommand(context, services, head).execute(() -> selection);
      Shell dialog = List.of(display.getShells()).stream().filter(shell -> "Edit Author".equals(shell.getText())).findFirst().orElseThrow();
      List<Text> fields = controls(dialog, Text.class);
      assertEquals("T", fields.get(0).getText());
      fields.get(0).setText("Jane");
      // With the email field empty, the Set Author button stays disabled.
      fields.get(1).setText("");
      Button ok = controls(dialog, Button.class).stream().filter(button -> "Set Author".equals(button.getText())).findFirst().orElseThrow();
      assertFalse(ok.isEnabled(), "an empty email is refused");
      fields.get(1).setText("jane@example.com");
      ok.notifyListeners(SWT.Selection, new Event());
      // Log lines run newest first, so only HEAD carries the new author. The replace strips the
      // old email from the older lines and joins the lines with '|'.
      assertEquals("Jane <jane@example.com>|T|T", git(work, "log", "--format=%an <%ae>").replace('\n', '|').replace(" <t@example.com>", ""));
      assertEquals("c3", git(work, "log", "-1", "--format=%s"));

      String c1 = git(work, "rev-list", "--max-parents=0", "HEAD");
      // Rewrites the root commit's author directly, without a dialog, while the two newer commits
      // keep their authors.
      new AuthorChangeTask(repository, new CommitSelection(repository, c1, null, null), "Joe", "joe@example.com", head, IdentFormatter.GIT, processContext)
        .execute(ProgressMonitor.NONE, LineListener.NONE, processContext);
      assertEquals("Jane|T|Joe", git(work, "log", "--format=%an").replace('\n', '|'));
      assertEquals("c3|c2|c1", git(work, "log", "--format=%s").replace('\n', '|'));
      // The tree and a clean status show that the rewrite changed only metadata.
      assertEquals(tree, git(work, "rev-parse", "HEAD^{tree}"));
      assertEquals("", git(work, "status", "--porcelain"));
    }
    finally {
      display.dispose();
      git.dispose();
    }
  }

  @Test
  void messageOfAnOlderCommitIsRewritten() throws Exception {
    Path work = commits("c1", "c2");
    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), Runnable::run, null);
    Display display = ThreadChecker.getDisplay();
    try {
      StoreOptions options = new StoreOptions(ConfigScope2.DEFAULT);
      Repository repository = new Repository(new CommandContext(work, new ProcessContext() {}), runner(git), options);
      GraphLayout layout = new GraphLayout(Repository4.openSimple(repository.getRepository(), options, false), null);
      List<ExecutionResult> results = new ArrayList<>();
      EditMessageHandler handler = new HistoryEditMessageHandler(() -> Ref2.HEAD, new DialogStore(home.resolve("d.properties")), layout, new EditSettings(false), results::add);
      CommitSelection c1 = new CommitSelection(repository, git(work, "rev-list", "--max-parents=0", "HEAD"), null, new Pair("c1", null));
      // The root commit counts as editable, so the handler may rewrite history below HEAD.
      assertEquals(Boolean.TRUE, EditMessageHandler.isEditable(() -> c1));

      handler.editMessage(c1, new ProcessContext() {});
      Shell dialog = List.of(display.getShells()).stream().filter(shell -> "Edit Message".equals(shell.getText())).findFirst().orElseThrow();
      List<Text> fields = controls(dialog, Text.class);
      assertEquals("c1", fields.get(0).getText());
      fields.get(0).setText("first");
      fields.get(1).setText("details");
      controls(dialog, Button.class).stream().filter(button -> "Set Message".equals(button.getText())).findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
      // The message edit finishes asynchronously, so events are pumped, sleeping 10 ms when idle,
      // until a result arrives or 20 seconds pass.
      for (long end = System.currentTimeMillis() + 20000; results.isEmpty() && System.currentTimeMillis() < end; ) {
        if (!display.readAndDispatch()) {
          Thread.sleep(10);
        }
      }
      String root = git(work, "rev-list", "--max-parents=0", "HEAD");
      // The reported new commit is the rewritten root. Subject and body are joined with a blank
      // line, and HEAD's parent now points at the new root.
      assertEquals(Set.of(ObjectKeyFactory.parse(root)), results.get(0).newCommits());
      assertEquals("first\n\ndetails", git(work, "log", "-1", "--format=%B", root));
      assertEquals(root, git(work, "rev-parse", "HEAD^"));
    }
    finally {
      display.dispose();
      git.dispose();
    }
  }

  private Path commits(String... messages) throws Exception {
    Path work = home.resolve("work");
    // git init is run from the home directory with the target path, so the work directory is
    // created under the temp home.
    git(home, "init", "-q", "-b", "main", work.toString());
    for (String message : messages) {
      commit(work, message + ".txt", message);
    }
    return work;
  }

  /**
   * Depth-first, with each child before its descendants, so index 0 is the first matching control
   * in tree order.
   */
  static <T> List<T> controls(Composite parent, Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        result.add(type.cast(child));
      }
      if (child instanceof Composite composite) {
        result.addAll(controls(composite, type));
      }
    }
    return result;
  }
}
