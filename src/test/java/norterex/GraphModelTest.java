package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository graph model as the repository window runs it (GraphModel with the arguments RepoViewModel passes), on
 * repositories made with git, behind a professional licence made in memory: load, refresh after a change, filter,
 * extend, the work tree, and the licence gate.
 */
class GraphModelTest {
  static final ProcessContext CONTEXT = new ProcessContext() {
  };

  @TempDir
  Path dir;
  private Path work;
  private ExecutorService executor;
  private AppContext app;

  @BeforeEach
  void createRepositoryAndApp() throws Exception {
    executor = Executors.newCachedThreadPool();
    app = createApp(dir, executor, null);
    final Path origin = dir.resolve("origin.git");
    git(dir, "init", "-q", "--bare", origin.toString());
    work = GitTestSupport.init(dir.resolve("work"));
    GitTestSupport.write(work, "a.txt", "a\n");
    git(ISOLATED, work, "add", "a.txt");
    git(ISOLATED, work, "commit", "-q", "-m", "A");
    git(ISOLATED, work, "checkout", "-q", "-b", "side");
    git(ISOLATED, work, "commit", "-q", "--allow-empty", "-m", "S");
    git(ISOLATED, work, "checkout", "-q", "main");
    git(ISOLATED, work, "commit", "-q", "--allow-empty", "-m", "B");
    git(ISOLATED, work, "merge", "-q", "--no-ff", "-m", "M", "side");
    git(ISOLATED, work, "tag", "-a", "-m", "v1", "v1", "HEAD~1");
    git(work, "remote", "add", "origin", origin.toString());
    git(work, "push", "-q", "-u", "origin", "main");
    GitTestSupport.write(work, "a.txt", "stashed\n");
    git(ISOLATED, work, "stash", "-q");
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void theLoadedModelHoldsTheCommitsOfAllRefsWithEachRefOnItsCommit() throws Exception {
    final Window window = new Window(app, work, executor);
    final Repository2 graph = window.await(model -> model.getRepository() != null).getRepository();

    assertEquals(lines(git(work, "rev-list", "--all")), names(graph));
    for (String ref : lines(git(work, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/remotes", "refs/tags"))) {
      assertEquals(git(work, "rev-parse", ref + "^{commit}"), graph.findRef(Ref2.of(ref)).getId().getName(), ref);
    }
    assertEquals(git(work, "rev-parse", "HEAD"), graph.findRef(Ref2.HEAD).getId().getName());
  }

  @Test
  void aCommitMadeWithGitReachesTheListenerThroughTheFileMonitor() throws Exception {
    final Window window = new Window(app, work, executor);
    window.await(model -> model.getRepository() != null);

    git(ISOLATED, work, "commit", "-q", "--allow-empty", "-m", "C");
    final ObjectKey head = ObjectKeyFactory.parse(git(work, "rev-parse", "HEAD"));
    window.await(model -> model.getRepository() != null && model.getRepository().getNode(head) != null);
  }

  @Test
  void theRootsOfOneBranchGiveThatBranchsCommitsOnly() throws Exception {
    final Window window = new Window(app, work, executor);
    window.await(model -> model.getRepository() != null);

    final GraphRoots side = new GraphRoots(Set.of(Ref2.of("side")), false, null, null);
    window.graph.setGraphRoots(side, false);
    assertEquals(lines(git(work, "rev-list", "side")), names(window.await(model -> side.equals(model.getRoots())).getRepository()));
  }

  @Test
  void extendingTheGraphLoadsAThousandCommitsMore() throws Exception {
    final Path many = GitTestSupport.init(dir.resolve("many"));
    final StringBuilder stream = new StringBuilder();
    for (int i = 1; i <= 1100; i++) {
      stream.append("commit refs/heads/main\nmark :").append(i).append("\ncommitter T <t@example.com> ").append(1700000000 + i).append(" +0000\ndata 1\n")
        .append(i % 10).append('\n').append(i > 1 ? "from :" + (i - 1) + "\n" : "");
    }
    final Process fastImport = new ProcessBuilder("git", "fast-import", "--quiet").directory(many.toFile()).start();
    try (OutputStream in = fastImport.getOutputStream()) {
      in.write(stream.toString().getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(0, fastImport.waitFor());
    final Window window = new Window(app, many, executor);
    assertEquals(1000, window.await(model -> model.getRepository() != null).getRepository().getCommits().size());

    window.graph.extendGraph();
    window.await(model -> model.getRepository().getCommits().size() == 1100);
  }

  @Test
  void theWorkTreeResultAgreesWithGitStatus() throws Exception {
    GitTestSupport.write(work, "a.txt", "changed\n");
    GitTestSupport.write(work, "added.txt", "added\n");
    git(work, "add", "added.txt");
    GitTestSupport.write(work, "untracked.txt", "untracked\n");
    final Window window = new Window(app, work, executor);

    final CommitResult result = window.await(model -> model.getCommitResult() != null).getCommitResult();
    assertEquals(lines(git(work, "status", "--porcelain")).stream().map(line -> line.trim().split(" +", 2)[1]).collect(Collectors.toSet()),
                 result.getFiles().keySet().stream().map(FilePathSpec::getPath).collect(Collectors.toSet()));
  }

  @Test
  void aHobbyLicenceGivesNoModel() throws Exception {
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    final Window window = new Window(createApp(dir.resolve("hobby"), executor, LicenseType.hobby), work, loader);
    loader.submit(() -> { }).get(30, TimeUnit.SECONDS);
    loader.shutdown();
    while (Display.getDefault().readAndDispatch()) {
      // deliver what the refresh posted
    }
    assertEquals(List.of(), window.models);
  }

  @Test
  void anOvertakenRefreshIsDropped() throws Exception {
    final Window window = new Window(app, work, executor);
    final GraphState loaded = window.await(model -> model.getRepository() != null);

    final GuiUpdate overtaken = window.graph.refreshAndResumeMonitoring(loaded.getRoot(), Set.of(), true, null, null, CONTEXT);
    window.graph.updateTarget(true, Set.of(), false, null, false, null, "a newer request");
    final int notified = window.models.size();
    overtaken.apply(CONTEXT);
    assertEquals(notified, window.models.size());
    assertEquals(loaded, window.graph.getModel());
  }

  @Test
  void anUnchangedFocusRequestKeepsTheFocusedCommits() throws Exception {
    final Window window = new Window(app, work, executor);
    final GraphState loaded = window.await(model -> model.getRepository() != null);
    final ModelUpdater updater = new ModelUpdater(StatusMatcher.of(new StatusFilter(StatusKind.untrackedMissing)), app.getGitExecutable(),
                                                  x -> Registry2.getInstance().forLayout(x), app.createAuthenticator(false, CONTEXT), executor, false,
                                                  new GitHubProviders(app, new PullRequestStore(), CONTEXT), false, (paths, options, name, owner, bare) -> { },
                                                  (operation, root, layout) -> { });
    final GraphRoots roots = new GraphRoots(Set.of(Ref2.of("refs/tags/v1")), false, null, new GraphFocus(Set.of(new GraphNode(Ref2.of("side")))))
      .resolve(loaded.getLayout().getRefs(), null, null, null);
    final ObjectKey side = ObjectKeyFactory.parse(git(work, "rev-parse", "side"));

    final GraphState focused = updater.updateWithFilter(loaded, roots, RefreshTarget.empty(7), ProgressMonitor.NONE);
    assertTrue(focused.getRepository().getCommits().contains(side));
    assertTrue(updater.updateWithFilter(focused, roots, RefreshTarget.empty(8), ProgressMonitor.NONE).getRepository().getCommits().contains(side));
  }

  static Set<String> names(Repository2 graph) {
    return graph.getCommits().stream().map(ObjectKey::getName).collect(Collectors.toSet());
  }

  static Set<String> lines(String text) {
    return new HashSet<>(Arrays.asList(text.split("\n")));
  }

  /**
   * An app context with its data in {@code dataDir} and a licence made in memory (no key, no file), of the type given or,
   * for null, professional.
   */
  static AppContext createApp(Path dataDir, ExecutorService executor, LicenseType type) throws Exception {
    Display.getDefault();
    final BackgroundExecutor background = executor::execute;
    final AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dataDir.resolve(Main.SETTINGS_FILE)),
                                          Main.createActivationManager(dataDir, background), background);
    license(app, type);
    return app;
  }

  static void license(AppContext app, LicenseType type) throws Exception {
    final ResponseData data = new ResponseData();
    data.put("LicenseId", "Tq7InMemory");
    data.put("Name", "Jane Doe");
    data.put("ValidUntil", "2099-12-31");
    app.getLicenseManager().setLicense(LicenseInfo3.parse(data, type), null, null);
  }

  /**
   * The model of a repository window: GraphModel with the arguments RepoViewModel gives it, loaded as the window does,
   * and the models its listener got.
   */
  static final class Window {
    final GraphModel graph;
    final List<GraphState> models = new CopyOnWriteArrayList<>();

    Window(AppContext app, Path work, ExecutorService executor) {
      this(app, work, executor, new GitHubProviders(app, new PullRequestStore(), CONTEXT));
    }

    Window(AppContext app, Path work, ExecutorService executor, ProviderConnector connector) {
      final Repository repository = new Repository(new CommandContext(work, CONTEXT), new ForwardingCommandRunner(app.createAuthenticator(false, CONTEXT)),
                                                   new StoreOptions(ConfigScope2.DEFAULT));
      graph = new GraphModel(repository, app, new TaskRunner(executor), connector, OperationsFactory.create(app, CONTEXT), executor,
                             (operation, root, layout) -> { }, () -> CONTEXT, CONTEXT);
      graph.addChangeListener((model, revelation, deep, initial) -> models.add(model));
      graph.initialize((model, context) -> { });
    }

    /**
     * @return the newest model the listener got that fulfils the condition, waited for in the UI thread
     */
    GraphState await(Predicate<GraphState> condition) throws InterruptedException {
      final long end = System.currentTimeMillis() + 30_000;
      while (System.currentTimeMillis() < end) {
        for (GraphState model : models.reversed()) {
          if (condition.test(model)) {
            return model;
          }
        }
        if (!Display.getDefault().readAndDispatch()) {
          Thread.sleep(10);
        }
      }
      return fail("no such model among " + models);
    }
  }
}
