package norterex;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The repository view of Main's main window: what it is made of (the fourteen arguments of {@link RepoViewModel}) and the
 * window's operation queue, whose changes refresh the view.
 */
final class RepositoryWindow {
  /**
   * The shell's data under which the window's log opener lies: it shows the log mode, then opens the log.
   */
  static final String LOG_OPENER = "norterex.logOpener";
  /**
   * The Output window's data: the output it shows.
   */
  private static final String OUTPUT = "norterex.output";

  private RepositoryWindow() {
  }

  /**
   * Creates the view of the repository in the shell below its menus, loads it and disposes it with the shell. Its
   * commands run on the window's operation queue; each git command the view runs shows in the output, a failed one opens
   * the Output window where {@link OutputPanel#showForFailedCommand} says so. The view's repository actions go to the
   * repository menu; the standard settings are kept in std.yml beside the settings. The shell holds the window's log
   * opener under {@link #LOG_OPENER}.
   */
  @NotNull
  static RepoViewModel open(@NotNull AppContext app, @NotNull Shell shell, @NotNull Path directory, @NotNull ProviderConnector connector,
                            @NotNull OperationsFactory operations, @NotNull ProcessContext context, @NotNull OutputModel output,
                            @NotNull Menu repositoryMenu) {
    final ProcessRunner runner = CommandExecution.reporting(new ForwardingCommandRunner(app.createAuthenticator(false, context)), output, () -> {
      if (OutputPanel.showForFailedCommand(app.getSettings())) {
        ThreadChecker.runLater(() -> showOutput(output, app, context));
      }
    });
    final Repository repository = new Repository(new CommandContext(directory, context), runner, new StoreOptions(ConfigScope2.DEFAULT));
    final ViewContext viewContext = new ViewContext(shell);
    viewContext.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    final ViewState viewState = new ViewState(viewContext, app.getPreferences(), context);
    final RepoEnvironment environment = new RepoEnvironment() {
      @NotNull
      @Override
      public Shell getShell() {
        return shell;
      }

      @NotNull
      @Override
      public ProcessContext getProcessContext() {
        return context;
      }

      @NotNull
      @Override
      public Repository getIndexSupport() {
        return repository;
      }

      @NotNull
      @Override
      public java.util.function.Consumer<Repository> getRepositoryConsumer() {
        return shown -> shell.setText(shown.getPath().getFileName() + " - " + Product.getName());
      }

      @Override
      public boolean isDisposed() {
        return shell.isDisposed();
      }
    };
    final StandardSettings standardSettings = StandardSettings.create(app.getSettings().getFile().toAbsolutePath().getParent(), new SettingsSaver(), Set.of());
    final ViewSetup setup = new ViewSetup(viewContext, viewState, app, repository, standardSettings, output);
    final RepoViewModel view = new RepoViewModel(repository, null, viewContext, app, environment, viewState, setup,
                                                 new ViewOptions(true), new GraphRoots(null, true, null, null), CommitSource.of(new RepoPath(directory)),
                                                 new ViewFormat(shell.getDisplay()), connector, operations, Settings.of(app.getSettings()));
    view.setOperationQueue(createOperationQueue(view, output, context, app));
    addActions(repositoryMenu, setup.getRepositoryMenu());
    shell.setData(LOG_OPENER, (LogWindowOpener)(location, filter, taskContext, sink) -> {
      viewState.showView(ViewMode.history, null);
      view.getHistoryPanel().openLog(location, filter, taskContext, sink);
    });
    view.setActive(true);
    shell.addListener(SWT.Dispose, event -> view.dispose());
    return view;
  }

  /**
   * Opens the Output window on the output, refreshed while it shows; one that is open already becomes the active one.
   */
  static void showOutput(@NotNull OutputModel output, @NotNull AppContext app, @NotNull ProcessContext context) {
    Arrays.stream(ThreadChecker.getDisplay().getShells()).filter(shell -> shell.getData(OUTPUT) == output).findFirst().ifPresentOrElse(Shell::setActive, () -> {
      final OutputPanel panel = new OutputPanel(output, app, context);
      panel.getShell().setData(OUTPUT, output);
      output.setOnChange(panel.createRefreshAction());
      panel.show(DialogMode.DEFAULT);
    });
  }

  /**
   * Adds the actions below a separator, each enabled as the action is when the menu opens.
   */
  private static void addActions(@NotNull Menu menu, @NotNull List<AbstractAction> actions) {
    new MenuItem(menu, SWT.SEPARATOR);
    for (AbstractAction action : actions) {
      final MenuItem item = new MenuItem(menu, SWT.PUSH);
      item.setText(String.valueOf(action.getText()));
      item.addListener(SWT.Selection, event -> action.run());
      menu.addListener(SWT.Show, event -> item.setEnabled(action.isEnabled()));
    }
  }

  /**
   * @return the window's queue of operations: their messages go to the output, their progress to the view's progress
   * line, and the view refreshes when one reports a change and when one ends
   */
  @NotNull
  static OperationQueue createOperationQueue(@NotNull RepoViewModel view, @NotNull OutputModel output, @NotNull ProcessContext context,
                                             @NotNull AppContext app) {
    final ProgressMonitor line = view.progress.getMonitor();
    final MessageSink sink = new MessageSink() {
      @Override
      public void print(@NotNull String message) {
        output.addLine(message);
      }

      @Override
      public void setProgress(long progress, long total) {
        line.setProgress(progress, total);
      }

      @Override
      public void setText(@Nullable String text) {
        line.setText(text);
      }
    };
    final MessageSource messages = new MessageSource() {
      @NotNull
      @Override
      public MessageSink getMessages() {
        return sink;
      }

      @NotNull
      @Override
      public ProgressMonitor createMonitor() {
        return sink;
      }
    };
    final Runnable refresh = () -> ThreadChecker.runInUi(() -> view.refresh(true, List.of(), true), null);
    return new OperationQueue(view.getRepository(), messages, (change, kind, recursive) -> refresh.run(), context, operation -> app.getScheduler().execute(() -> {
      try {
        operation.run();
      }
      finally {
        refresh.run();
      }
    }));
  }
}
