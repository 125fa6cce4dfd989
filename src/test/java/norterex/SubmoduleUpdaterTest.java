/*
 * Two integration tests on real repositories. The first takes a SubmoduleUpdater snapshot before a
 * superproject checkout and lets updateIfPresent move the submodule to the newly recorded commit,
 * but not when the submodule has local changes; updateSubmodules then moves it anyway and keeps
 * those changes. The second runs FeatureIntegrator on a clone whose origin main has moved on. It
 * checks that the local main is fast-forwarded, feature is rebased onto it and the result is
 * pushed. Git runs on the calling thread throughout, so every call has finished when it returns.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class SubmoduleUpdaterTest {
  @TempDir
  Path home;

  @Test
  void checkoutMovesUnmodifiedSubmodulesOnly() throws Exception {
    Path library = home.resolve("library.git");
    git(home, "init", "-q", "--bare", "-b", "main", library.toString());
    Path work = home.resolve("work");
    git(home, "clone", "-q", library.toString(), work.toString());
    // c1 only adds other.txt and c2 only adds lib.txt, so both commits have the same other.txt.
    String c1 = commit(work, "other.txt", "c1");
    String c2 = commit(work, "lib.txt", "c2");
    git(work, "push", "-q", "origin", "main");
    Path app = home.resolve("app");
    git(home, "init", "-q", "-b", "main", app.toString());
    git(app, "submodule", "add", "-q", library.toString(), "lib");
    git(app, "commit", "-q", "-m", "lib at c2");
    Path sub = app.resolve("lib");
    // Branch old records the submodule at c1, while main records it at c2.
    git(app, "checkout", "-q", "-b", "old");
    git(sub, "checkout", "-q", c1);
    git(app, "commit", "-q", "-am", "lib at c1");
    git(app, "checkout", "-q", "main");
    // The submodule is put back on c2 so its working tree matches what main records.
    git(sub, "checkout", "-q", "main");

    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), Runnable::run, null);
    try {
      Repository repository = new Repository(new CommandContext(app, new ProcessContext() {}), runner(git), new StoreOptions(ConfigScope2.DEFAULT));
      List<ChangeKind> changes = new ArrayList<>();
      ChangeNotifier notifier = (change, kind, recursive) -> changes.add(kind);
      // The snapshot has to be taken before the checkout, because the updater compares it with the
      // state afterwards.
      SubmoduleUpdater before = SubmoduleUpdater.create(repository.getLocation(), false, RepoSessions.of(repository), null, null);
      git(app, "checkout", "-q", "old");
      // After checking out old, the submodule still sits at c2 while c1 is recorded. It is moved
      // to c1 and exactly one SUBMODULE_UPDATED is reported.
      SubmoduleUpdater.updateIfPresent(before, null, true, false, FetchType.on, MessageSink.DEFAULT, notifier, ProgressMonitor.NONE, LineListener.NONE);
      assertEquals(c1, git(sub, "rev-parse", "HEAD"));
      assertEquals(List.of(ChangeKind.SUBMODULE_UPDATED), changes);

      // This local change makes the submodule count as modified in the next snapshot.
      Files.writeString(sub.resolve("other.txt"), "changed");
      before = SubmoduleUpdater.create(repository.getLocation(), false, RepoSessions.of(repository), null, null);
      git(app, "checkout", "-q", "main");
      SubmoduleUpdater.updateIfPresent(before, null, true, false, FetchType.on, MessageSink.DEFAULT, notifier, ProgressMonitor.NONE, LineListener.NONE);
      assertEquals(c1, git(sub, "rev-parse", "HEAD"), "a modified submodule is left alone");

      // With no snapshot, the submodule moves to c2 although it is modified. The local other.txt
      // change survives because c1 and c2 don't differ in that file.
      SubmoduleUpdater.updateSubmodules(null, null, null, repository, MessageSink.DEFAULT, notifier, ProgressMonitor.NONE, LineListener.NONE);
      assertEquals(c2, git(sub, "rev-parse", "HEAD"));
      assertEquals("changed", Files.readString(sub.resolve("other.txt")));
    }
    finally {
      git.dispose();
    }
  }

  @Test
  void integrateRebasesTheFeatureOntoTheFetchedMainAndPushesWithLease() throws Exception {
    Path origin = home.resolve("origin.git");
    // Origin gets c1 on main and f1 on feature from work. A second clone then pushes m2 to main,
    // which leaves work's main one commit behind.
    git(home, "init", "-q", "--bare", "-b", "main", origin.toString());
    Path work = home.resolve("work");
    git(home, "clone", "-q", origin.toString(), work.toString());
    commit(work, "c.txt", "c1");
    git(work, "push", "-q", "-u", "origin", "main");
    git(work, "checkout", "-q", "-b", "feature");
    commit(work, "f.txt", "f1");
    git(work, "push", "-q", "-u", "origin", "feature");
    Path other = home.resolve("other");
    git(home, "clone", "-q", origin.toString(), other.toString());
    String m2 = commit(other, "m.txt", "m2");
    git(other, "push", "-q", "origin", "main");

    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), Runnable::run, null);
    Display display = ThreadChecker.getDisplay();
    // The property is set for this test only and cleared in finally so it can't leak into other
    // tests.
    System.setProperty("standard.feature.integrate.runMultipleStepsAtOnce", "true");
    try {
      ProcessContext processContext = new ProcessContext() {};
      StoreOptions options = new StoreOptions(ConfigScope2.DEFAULT);
      Repository session = new Repository(new CommandContext(work, processContext), runner(git), options);
      GraphLayout layout = new GraphLayout(Repository4.openSimple(session.getRepository(), options, false), null);
      MessageSource messages = new MessageSource() {
        public MessageSink getMessages() {
          return MessageSink.DEFAULT;
        }

        public ProgressMonitor createMonitor() {
          return ProgressMonitor.NONE;
        }
      };
      // The queue runs each operation directly on this thread, with no change notifications.
      OperationQueue queue = new OperationQueue(session, messages, ChangeNotifier.NOOP, processContext, Runnable::run);
      IntegrateContext context = new IntegrateContext() {
        public OperationQueue getOperationQueue() {
          return queue;
        }

        public ActionData getActionData() {
          return new ActionData() {
            // There is no log selection. The display is the owner object.
            public LogState getSelection() {
              return null;
            }

            public Object getOwner() {
              return display;
            }
          };
        }

        public SubmoduleCallback getResources() {
          return null;
        }
      };
      SettingsStore settings = new SettingsStore(home.resolve("settings.properties"));
      // Progress is turned off and pushing is turned on, which the third assertion below relies
      // on.
      settings.setBoolean("std.integrate.progress", false);
      settings.setBoolean("stdFeatureIntegratePush", true);
      Remote remote = RemoteInfo.loadFromProject(session, options).findRemoteFor(new RefName("origin"));
      // The main branch is described by its local ref and its remote-tracking ref, which the fetch
      // updates.
      MainBranch main = new MainBranch("main", Ref2.of("main"), Ref2.of("refs/remotes/origin/main"));

      // The runner passed last performs each task at once.
      new FeatureIntegrator(layout, () -> Ref2.of("feature"), main, context, remote, settings, (name, description, task) -> task.perform()).integrate();
      assertEquals(m2, git(work, "rev-parse", "main"), "main is fast-forwarded to the fetched main");
      assertEquals(m2, git(work, "rev-parse", "feature^"), "feature is rebased onto it");
      // Origin's feature log, newest first, is f1 on m2 on c1, so the pushed branch is the rebased
      // one.
      assertEquals("f1|m2|c1", git(origin, "log", "--format=%s", "feature").replace('\n', '|'), "and pushed");
    }
    finally {
      System.clearProperty("standard.feature.integrate.runMultipleStepsAtOnce");
      display.dispose();
      git.dispose();
    }
  }
}
