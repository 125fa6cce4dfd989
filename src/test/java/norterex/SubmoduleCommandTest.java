/*
 * Runs SubmoduleCommand and SubmoduleUnregisterHandler against real git repositories in a temp
 * directory. The first test takes one submodule through add, deactivate, deinit, init, update,
 * set-url, sync and remove, checking git config, the working tree and the index after each step.
 * The second test opens the unregister confirmation on the SWT display and presses Yes from a
 * queued runnable. It then pumps events until two change notifications arrive. Each test creates
 * its own executor and ProcessCommand and disposes them in finally.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.commit;
import static norterex.GitTestSupport.git;
import static norterex.GitTestSupport.runner;
import static org.junit.jupiter.api.Assertions.*;

class SubmoduleCommandTest {
  @TempDir
  Path home;

  @Test
  void submodulesAreAddedInitializedUpdatedAndRemoved() throws Exception {
    ExecutorService executor = Executors.newCachedThreadPool();
    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), executor, null);
    try {
      Path library = home.resolve("library.git");
      // The library is a bare repository that gets one commit through a clone and a push, so the
      // superproject has something to clone into its submodule.
      git(home, "init", "-q", "--bare", "-b", "main", library.toString());
      Path work = home.resolve("work");
      git(home, "clone", "-q", library.toString(), work.toString());
      commit(work, "lib.txt", "lib");
      git(work, "push", "-q", "origin", "main");

      Path app = home.resolve("app");
      git(home, "init", "-q", "-b", "main", app.toString());
      // The origin URL points at a path that is never created. It only serves as the base for
      // resolving the relative submodule URL later.
      git(app, "remote", "add", "origin", home.resolve("app.git").toString());
      Repository repository = new Repository(new CommandContext(app, new ProcessContext() {}), runner(git), new StoreOptions(ConfigScope2.DEFAULT));
      SubmoduleCommand submodules = repository.getSubmodules();
      FilePathSpec path = FilePathSpec.parse("libs/lib");

      // The same URL goes in both URL parameters. The add clones the library into libs/lib, which
      // the next line checks.
      submodules.add(path, RemoteUrl.parse(library.toString()), RemoteUrl.parse(library.toString()), null, ProgressListener.NONE);
      assertEquals("lib", Files.readString(app.resolve("libs/lib/lib.txt")));
      // The commit records the submodule, so deinit and init below act on a registered entry.
      git(app, "commit", "-q", "-m", "add lib");

      submodules.setActive(path, false);
      assertEquals("false", git(app, "config", "submodule.libs/lib.active"));
      // Reactivating before deinit keeps the later init and update from acting on an inactive
      // submodule.
      submodules.setActive(path, true);

      // Rewrites .gitmodules to a relative URL and stages it, so initSubmodule has to resolve it.
      git(app, "config", "-f", ".gitmodules", "submodule.libs/lib.url", "../library.git");
      git(app, "add", ".gitmodules");
      submodules.deinit(path, ProgressListener.NONE);
      assertFalse(Files.exists(app.resolve("libs/lib/lib.txt")));
      submodules.initSubmodule(path, ProgressListener.NONE);
      // With origin at home/app.git, the URL ../library.git resolves one level up to
      // home/library.git, which is exactly the library path.
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"), "a relative URL is resolved against the superproject's origin");
      submodules.update(path, false, true, ProgressListener.NONE, ProgressMonitor.NONE);
      assertEquals("lib", Files.readString(app.resolve("libs/lib/lib.txt")));

      // setUrl writes the given URL into the config as is, so the next assertion sees it
      // unresolved.
      submodules.setUrl(path, RemoteUrl.parse("/elsewhere/library.git"), ProgressListener.NONE);
      assertEquals("/elsewhere/library.git", git(app, "config", "submodule.libs/lib.url"));
      // sync copies the URL from .gitmodules back into the config, resolved against origin, which
      // undoes the setUrl above. syncAll below must do the same when no path is given.
      submodules.sync(path, ProgressListener.NONE);
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"));
      submodules.setUrl(path, RemoteUrl.parse("/elsewhere/library.git"), ProgressListener.NONE);
      submodules.syncAll(ProgressListener.NONE);
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"));

      submodules.remove(path, ProgressListener.NONE);
      // Removal stages a changed .gitmodules and the deleted gitlink, and leaves .gitmodules with
      // only whitespace.
      assertEquals("M  .gitmodules\nD  libs/lib", git(app, "status", "--short"));
      assertEquals("", Files.readString(app.resolve(".gitmodules")).trim());
    }
    finally {
      // The git command is disposed before its executor is shut down.
      git.dispose();
      executor.shutdown();
    }
  }

  @Test
  void unregisterIsConfirmedThenRemovesTheSubmodule() throws Exception {
    ExecutorService executor = Executors.newCachedThreadPool();
    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), executor, null);
    Display display = ThreadChecker.getDisplay();
    try {
      Path library = home.resolve("library");
      git(home, "init", "-q", "-b", "main", library.toString());
      // An empty commit gives the library a HEAD that submodule add can check out.
      git(library, "commit", "-q", "--allow-empty", "-m", "lib");
      Path app = home.resolve("app");
      git(home, "init", "-q", "-b", "main", app.toString());
      git(app, "submodule", "add", "-q", library.toString(), "lib");
      git(app, "commit", "-q", "-m", "add lib");

      ProcessContext processContext = new ProcessContext() {};
      Repository repository = new Repository(new CommandContext(app, processContext), runner(git), new StoreOptions(ConfigScope2.DEFAULT));
      List<ChangeKind> events = new CopyOnWriteArrayList<>();
      // Each change kind the executor reports is appended to events, which the loop below polls.
      RepositoryExecutor repositoryExecutor = new RepositoryExecutor(repository, (path, kind, recursive) -> events.add(kind), processContext);
      // The handler only needs the process context and the executor from this context. perform
      // does nothing and there is no view.
      ActionContext context = new ActionContext() {
        public void perform(ActionTarget target, String argument) {
        }

        public ProcessContext getProcessContext() {
          return processContext;
        }

        public RepositoryExecutor getExecutor() {
          return repositoryExecutor;
        }

        public ViewContext getView() {
          return null;
        }
      };
      SubmoduleEntry entry = SubmoduleConfig.load(repository, null).getEntries().get(0);
      ActionTarget target = () -> new Selection(List.of(new SubmoduleItem(entry, FileStatus.UNCHANGED, FileStatusFlags.UNCHANGED)));
      SubmoduleUnregisterHandler handler = new SubmoduleUnregisterHandler(context, null);
      // An unchanged submodule can be unregistered, but one already marked REMOVED can't.
      assertTrue(handler.isUnregisterable(target));
      assertFalse(handler.isUnregisterable(() -> new Selection(List.of(new SubmoduleItem(entry, FileStatus.REMOVED, FileStatusFlags.UNCHANGED)))));

      // The runnable is queued and only runs when the display dispatches events, for instance in a
      // dialog's own loop. It then presses the Yes button in whatever shell is active.
      display.asyncExec(() -> click(display.getActiveShell(), Texts.getYesLabel()));
      handler.confirmAndUnregister(target);
      // Pumps the event loop for at most 20 seconds until two events arrive, and sleeps 10 ms
      // whenever no event is pending.
      for (long end = System.currentTimeMillis() + 20000; events.size() < 2 && System.currentTimeMillis() < end; ) {
        if (!display.readAndDispatch()) {
          Thread.sleep(10);
        }
      }
      assertEquals(List.of(ChangeKind.SUBMODULE_REMOVED, ChangeKind.REPOSITORY_CHANGED), events);
      // Empty output means the gitlink is gone from the index.
      assertEquals("", git(app, "ls-files", "lib"));
    }
    finally {
      display.dispose();
      git.dispose();
      executor.shutdown();
    }
  }

  /**
   * Searches the widget tree depth first and fires a Selection event on a Button whose text equals
   * the label, as a click would.
   */
  private static void click(Composite parent, String text) {
    for (Control child : parent.getChildren()) {
      if (child instanceof Button button && text.equals(button.getText())) {
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
      if (child instanceof Composite composite) {
        click(composite, text);
      }
    }
  }
}
