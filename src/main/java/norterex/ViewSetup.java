package norterex;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.syntevo.norterex.ActionIds;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menus and toolbars of the repository window's panels and the registry of its actions, each on the window's
 * selection: in the log Copy Message (also in the details), Edit Message, Edit Author and Create Tag on the selected
 * commit; in My History and the refs Fetch, Delete Tag, Set Upstream (the selected branch becomes the upstream of HEAD's),
 * Git-Flow's Start and Finish Feature and Integrate Feature on the selected branch; with the files (the work tree's
 * selected file, else the file whose diff shows) the Conflict Solver on a conflicted one, the Index Editor on a modified
 * one, Investigate (InvestigateUtil) and Unregister Submodule on a submodule; in the repository menu Fetch and Reset to Default (in advanced mode). What runs on the
 * window's operation queue reports to the Output window, and the view refreshes when it is done.
 */
public final class ViewSetup {
  private final ActionRegistry actions = new ActionRegistry();
  @NotNull private final ViewContext viewContext;
  @NotNull private final ViewState viewState;
  @NotNull private final AppContext app;
  @NotNull private final Repository repository;
  @NotNull private final OutputModel output;
  @NotNull private final List<AbstractAction> toolbar;
  @NotNull private final List<AbstractAction> branchMenu;
  @NotNull private final List<AbstractAction> refsMenu;
  @NotNull private final List<AbstractAction> repositoryMenu;

  public ViewSetup(@NotNull ViewContext viewContext, @NotNull ViewState viewState, @NotNull AppContext app, @NotNull Repository repository,
                   @NotNull StandardSettings standardSettings, @NotNull OutputModel output) {
    this.viewContext = viewContext;
    this.viewState = viewState;
    this.app = app;
    this.repository = repository;
    this.output = output;
    final List<AbstractAction> copy = List.of(new CopyTextHandler(app, viewContext));
    copy.get(0).setText("Copy Message");
    final Predicate<RepoViewModel> commitSelected = view -> selectedCommit() != null;
    final List<AbstractAction> log = List.of(copy.get(0), action("Edit Message", commitSelected, this::editMessage),
                                             action("Edit Author", commitSelected, this::editAuthor), action("Create Tag", commitSelected, this::createTag));
    final AbstractAction fetch = action("Fetch", view -> true, view -> queue(view, "Fetch", (session, messages, monitor) -> {
      for (Remote remote : RemoteInfo.loadFromProject(session, session.getOptions()).getRemoteEntries()) {
        session.getFetcher().fetch(remote, null, false, true, false, 0, messages, monitor);
      }
    }));
    toolbar = List.of(fetch);
    final Predicate<RepoViewModel> flow = view -> GitFlowConfig.readFromRepository(repository, repository.getOptions()) != null;
    branchMenu = List.of(action("Set Upstream", view -> isBranch(selectedRef(view)), this::setUpstream),
                         action("Start Feature", flow, this::startFeature),
                         action("Finish Feature", view -> flow.test(view) && isFeature(selectedRef(view)), this::finishFeature),
                         action("Integrate Feature", view -> selectedRef(view) != null && selectedRef(view).isBranch() && getLayout(view) != null, this::integrate));
    refsMenu = new ArrayList<>(branchMenu);
    refsMenu.add(0, action("Delete Tag", view -> selectedRef(view) != null && selectedRef(view).isTag(), this::deleteTag));
    final InvestigateUtil investigate = new InvestigateUtil(new FileContext(), new ThemeManager() {
    }, new LocaleManager() {
    }, file -> null, app);
    investigate.setText("Investigate");
    final List<AbstractAction> files = List.of(action("Conflict Solver", view -> fileStatus(view) == FileStatus.CONFLICTED, view -> openEditor(view, true)),
                                               action("Index Editor", view -> fileStatus(view) == FileStatus.MODIFIED, view -> openEditor(view, false)),
                                               investigate,
                                               action("Unregister Submodule", view -> selectedSubmodule(view) != null, view ->
      new SubmoduleUnregisterHandler(Preconditions.checkNotNull(viewContext.getActionContext()), null)
        .confirmAndUnregister(() -> new Selection(List.of(Preconditions.checkNotNull(selectedSubmodule(view)))))));
    repositoryMenu = List.of(fetch, new ResetToDefaultAction(repository, app.getSettings(), standardSettings.isAdvancedEnabled()));
    actions.register(ActionIds.LOG_ACTION, log);
    actions.register(ActionIds.DETAILS_ACTION, copy);
    actions.register(ActionIds.FILES_ACTION, files);
    for (List<AbstractAction> group : List.of(log, refsMenu, files, repositoryMenu)) {
      viewState.addActions(group);
    }
  }

  /**
   * @return the pattern of the log's dates
   */
  @NotNull
  public String getLogConfig() {
    return "yyyy-MM-dd HH:mm";
  }

  @NotNull
  public ActionRegistry getActions() {
    return actions;
  }

  @NotNull
  public List<AbstractAction> getActionGroup(@NotNull String id) {
    return actions.getActionGroup(id);
  }

  /**
   * Hands the actions of a details panel to the consumer.
   */
  public void registerActions(@NotNull Object panel, @NotNull ProcessContext processContext, @NotNull Consumer<AbstractAction> consumer) {
    actions.getActionGroup(ActionIds.DETAILS_ACTION).forEach(consumer);
  }

  /**
   * @return whether the action belongs to every panel's menu
   */
  public boolean isGlobal(@NotNull AbstractAction action) {
    return false;
  }

  @NotNull
  public List<AbstractAction> getFilesToolbar() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getFilesMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getWorkTreeToolbar() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getWorkTreeMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getWorkTreeExtraToolbar() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getWorkTreeExtraMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getCommitSelectionToolbar() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getCommitSelectionMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getIndexActions() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getHistoryToolbar() {
    return toolbar;
  }

  @NotNull
  public List<AbstractAction> getHistoryMenu() {
    return branchMenu;
  }

  @NotNull
  public List<AbstractAction> getRefsToolbar() {
    return toolbar;
  }

  @NotNull
  public List<AbstractAction> getRefsMenu() {
    return refsMenu;
  }

  @NotNull
  public List<AbstractAction> getBranchesActions() {
    return List.of();
  }

  /**
   * @return the actions of the window's repository menu
   */
  @NotNull
  public List<AbstractAction> getRepositoryMenu() {
    return repositoryMenu;
  }

  /**
   * @return an action enabled while the window shows a view it applies to; running it starts the Output window's text anew
   */
  @NotNull
  private AbstractAction action(@NotNull String text, @NotNull Predicate<RepoViewModel> applies, @NotNull Consumer<RepoViewModel> command) {
    return new AbstractAction(text) {
      @Override
      protected boolean isEnabled() {
        final RepoViewModel view = viewState.getActiveView();
        return super.isEnabled() && view != null && applies.test(view);
      }

      @Override
      protected void perform() {
        output.startCommand();
        command.accept(Preconditions.checkNotNull(viewState.getActiveView()));
      }
    };
  }

  @Nullable
  private CommitInfo selectedCommit() {
    final LogState log = viewState.getSelection();
    return log != null ? log.getCommit() : null;
  }

  /**
   * @return the ref selected in the refs, else in My History
   */
  @Nullable
  private Ref2 selectedRef(@NotNull RepoViewModel view) {
    final Object selected = viewContext.getMode() == ViewMode.refs ? view.getRefsNodes().getCurrent() : ((HistorySelection)view.getHistoryState()).getBranch();
    return selected instanceof Entry entry ? entry.getRef() : null;
  }

  private static boolean isBranch(@Nullable Ref2 ref) {
    return ref != null && (ref.isBranch() || ref.isRemote(false));
  }

  private boolean isFeature(@Nullable Ref2 ref) {
    final GitFlowConfig config = GitFlowConfig.readFromRepository(repository, repository.getOptions());
    return ref != null && ref.isBranch() && config != null && config.isFeature(ref);
  }

  @Nullable
  private static GraphLayout getLayout(@NotNull RepoViewModel view) {
    final GraphState model = view.getLogPanel().getGraphState();
    return model != null ? model.getLayout() : null;
  }

  /**
   * @return the file selected in the work tree (in its mode), else the one whose diff the files panel shows; null if none is
   */
  @Nullable
  private FilePathSpec selectedFile(@NotNull RepoViewModel view) {
    final List<FilePathSpec> selected = view.getWorkTree().selectedFiles();
    return viewContext.getMode() == ViewMode.wt ? (selected.size() == 1 ? selected.get(0) : null) : view.getFilesPanel().path();
  }

  /**
   * @return the status of the selected file in the work tree of the view's model: conflicted, or as the index has it
   * unless only the work tree changed it (modified, removed when missing); unchanged when the scan does not list it;
   * null for none, an untracked one or one the work tree lacks
   */
  @Nullable
  private FileStatus fileStatus(@NotNull RepoViewModel view) {
    final FilePathSpec path = selectedFile(view);
    final GraphState model = view.getLogPanel().getGraphState();
    final CommitInfo workTree = model != null ? model.getCommit() : null;
    if (path == null || workTree == null) {
      return null;
    }
    for (StatusChange change : workTree.getFileStatuses()) {
      if (change.getPath().equals(path)) {
        final FileStatus index = change.getIndexStatus() != null ? change.getIndexStatus().getType() : null;
        if (index == FileStatus.UNCHANGED && StatusMatcher.isWorkTreeChange(change)) {
          return change.getFlags().getStatus() == FileStatus2.MISSING ? FileStatus.REMOVED : FileStatus.MODIFIED;
        }
        return index;
      }
    }
    return Files.isRegularFile(repository.getPath().resolve(path.getPath())) ? FileStatus.UNCHANGED : null;
  }

  /**
   * The Files actions' context: the active view's repository and its selected file with that file's status.
   */
  private final class FileContext implements PresentationContext {
    @NotNull
    @Override
    public RepositoryStatus getStatus() {
      final RepoViewModel view = viewState.getActiveView();
      final FilePathSpec path = view != null ? selectedFile(view) : null;
      final FileStatus status = view != null ? fileStatus(view) : null;
      return new RepositoryStatus() {
        @Nullable
        @Override
        public RepositoryOpenState getInfo() {
          return view != null ? () -> null : null;
        }

        @Override
        public boolean hasStatusIn(@NotNull Set statuses) {
          return status != null && statuses.contains(status);
        }

        @Nullable
        @Override
        public WorkspaceFile getFile() {
          return path == null ? null : new WorkspaceFile() {
            @NotNull
            @Override
            public RepositoryLocation getRoot() {
              return repository.getRepository().getLayout();
            }

            @NotNull
            @Override
            public FilePathSpec getFile() {
              return path;
            }
          };
        }
      };
    }

    @Override
    public void perform(@NotNull ActionTarget target, @NotNull String argument) {
      Preconditions.checkNotNull(viewContext.getActionContext()).perform(target, argument);
    }

    @NotNull
    @Override
    public ProcessContext getProcessContext() {
      return ViewSetup.this.getProcessContext();
    }

    @NotNull
    @Override
    public RepositoryExecutor getExecutor() {
      return Preconditions.checkNotNull(viewContext.getActionContext()).getExecutor();
    }

    @NotNull
    @Override
    public ViewContext getView() {
      return viewContext;
    }
  }

  /**
   * Opens the Conflict Solver or the Index Editor on the selected file.
   */
  private void openEditor(@NotNull RepoViewModel view, boolean conflict) {
    final FilePathSpec path = Preconditions.checkNotNull(selectedFile(view));
    try {
      if (conflict) {
        MergeEditor.openConflictSolver(app, repository, path);
      }
      else {
        MergeEditor.openIndexEditor(app, repository, path);
      }
    }
    catch (RepoException e) {
      Dialogs.showError("mergeEditorFailed", conflict ? "Conflict Solver" : "Index Editor", e.getMessage(), e.getDetails(), false, getProcessContext());
    }
  }

  /**
   * @return the registered submodule selected in the work tree (in its mode), else the one whose diff the files panel
   * shows; null if none is
   */
  @Nullable
  private SubmoduleItem selectedSubmodule(@NotNull RepoViewModel view) {
    final FilePathSpec path = selectedFile(view);
    if (path == null) {
      return null;
    }
    for (SubmoduleEntry entry : SubmoduleConfig.load(repository, List.of(path)).getEntries()) {
      if (entry.getPath().equals(path) && entry.isRegistered()) {
        final boolean missing = !Files.isDirectory(repository.getPath().resolve(path.getPath()));
        return new SubmoduleItem(entry, missing ? FileStatus.REMOVED : FileStatus.UNCHANGED, missing ? FileStatusFlags.MISSING : FileStatusFlags.UNCHANGED);
      }
    }
    return null;
  }

  @NotNull
  private ProcessContext getProcessContext() {
    return Preconditions.checkNotNull(viewContext.getActionContext()).getProcessContext();
  }

  @NotNull
  private CommitSelection getCommitSelection(@NotNull CommitInfo commit) {
    return new CommitSelection(repository, commit.getId().getName(), commit.getAuthor(),
                               CommitMessageParser.DEFAULT.parseCommitMessageAndMetaData(String.valueOf(commit.getMessage())));
  }

  private static void refresh(@NotNull RepoViewModel view) {
    ThreadChecker.runInUi(() -> view.refresh(true, List.of(), true), null);
  }

  private void editMessage(@NotNull RepoViewModel view) {
    final GraphLayout layout = getLayout(view);
    final CommitInfo commit = Preconditions.checkNotNull(selectedCommit());
    if (layout != null) {
      new HistoryEditMessageHandler(() -> Ref2.HEAD, app.getWindowSettings().getStore(), layout, new EditSettings(false), result -> refresh(view))
        .editMessage(getCommitSelection(commit), getProcessContext());
    }
  }

  /**
   * The dialog asks for the author; the commit is rewritten in the background, then the view refreshes.
   */
  private void editAuthor(@NotNull RepoViewModel view) {
    final TaskRunner refreshing = new TaskRunner(job -> app.getScheduler().execute(() -> {
      try {
        job.run();
      }
      finally {
        refresh(view);
      }
    }));
    EditAuthorCommand.startEditAuthor(() -> Ref2.HEAD, new CommandContext(repository.getPath(), getProcessContext(), refreshing),
                                      new CommandServices(app.getWindowSettings(), new CommandConfig(IdentFormatter.GIT)),
                                      getCommitSelection(Preconditions.checkNotNull(selectedCommit())));
  }

  private void createTag(@NotNull RepoViewModel view) {
    final ObjectKey commit = Preconditions.checkNotNull(selectedCommit()).getId();
    final String name = NameDialog.ask("Create Tag", "Name of the tag on " + commit.getName().substring(0, 7) + ":", "Create", getProcessContext());
    if (name != null) {
      queue(view, "Create Tag " + name, (session, messages, monitor) -> session.getTags().tag(name, new DirectRevision(commit), false, null, null, messages));
    }
  }

  private void deleteTag(@NotNull RepoViewModel view) {
    final Ref2 tag = Preconditions.checkNotNull(selectedRef(view));
    queue(view, "Delete Tag " + tag.getName(), (session, messages, monitor) ->
      new TagCommand2(session.getPath(), session.getRunner()).deleteTag(tag.getName(), new OutputHandler(messages, new GitProgressMonitor(monitor))));
  }

  private void setUpstream(@NotNull RepoViewModel view) {
    final Ref2 upstream = Preconditions.checkNotNull(selectedRef(view));
    final UpstreamContext context = new UpstreamContext() {
      @NotNull
      @Override
      public Repository3 getRepository() {
        return repository.getRepository();
      }

      @NotNull
      @Override
      public StoreOptions getOptions() {
        return repository.getOptions();
      }

      @NotNull
      @Override
      public UpstreamCommand getGit() {
        return repository.getSetUpstreamCommand();
      }

      @NotNull
      @Override
      public RefNotifier getRefNotifier() {
        return ref -> refresh(view);
      }

      @NotNull
      @Override
      public TrackingConfigurator getTrackingConfigurator() {
        return new TrackingConfigurator(repository.getConfig());
      }
    };
    queue(view, "Set Upstream", (session, messages, monitor) -> {
      final Ref2 branch = session.getRepoState().getCurrentBranch();
      if (branch == null || branch.equals(upstream)) {
        throw new RepoException("Set Upstream needs HEAD on another branch than " + upstream.getName() + ".");
      }
      RemoteInfo.setUpstream(branch, upstream, messages, context);
    });
  }

  private void startFeature(@NotNull RepoViewModel view) {
    final String name = NameDialog.ask("Start Feature", "Name of the feature:", "Start", getProcessContext());
    if (name != null) {
      runFlow(view, "Start Feature", (flow, messages) -> flow.startBranchDefault(name, null, FinishStrategy.NONE, CommitOptions.NONE, messages));
    }
  }

  private void finishFeature(@NotNull RepoViewModel view) {
    final Ref2 feature = Preconditions.checkNotNull(selectedRef(view));
    runFlow(view, "Finish Feature", (flow, messages) -> flow.finishAndSync(feature, null, FinishOptions.MERGE_COMMIT, false, false,
                                                                         FinishStrategy.FAST_FORWARD, CommitOptions.NONE, messages));
  }

  /**
   * Runs the Git-Flow operation with the built-in Git-Flow through the repository's GitFlowDelegate, on the queue.
   */
  private void runFlow(@NotNull RepoViewModel view, @NotNull String title, @NotNull FlowCommand command) {
    final ProcessContext context = getProcessContext();
    queue(view, title, (session, messages, monitor) -> {
      final GitFlowConfig config = GitFlowConfig.requireFromRepository(session, session.getOptions());
      new GitFlowDelegate(session).runOperation((operation, operationMonitor) -> command.run(new BuiltinGitFlowOperations(config, operation, true), messages),
                                                title, true, new CommandContext(session.getPath(), context), monitor, new CommandOptions() {
        }, new CommandCallbacks() {
        });
    });
  }

  /**
   * Integrates the selected branch with the main branch chosen in the dialog, on the view's operation queue.
   */
  private void integrate(@NotNull RepoViewModel view) {
    final Ref2 feature = Preconditions.checkNotNull(selectedRef(view));
    final GraphLayout layout = Preconditions.checkNotNull(getLayout(view));
    final MainBranch main = MainBranchPanel.choose(feature, layout.getRefs(), getProcessContext());
    if (main == null) {
      return;
    }
    try {
      final RefName remoteName = main.getRemoteBranch().getRemote();
      final Remote remote = remoteName != null ? RemoteInfo.loadFromProject(repository, repository.getOptions()).findRemoteFor(remoteName) : null;
      new FeatureIntegrator(layout, () -> feature, main, view, remote, app.getSettings(), (name, description, task) -> task.perform()).integrate();
    }
    catch (RepoException e) {
      Dialogs.showError("integrateFailed", "Integrate Feature", e.getMessage(), e.getDetails(), false, getProcessContext());
    }
  }

  /**
   * Runs the command on the view's operation queue: its messages go to the Output window, and the view refreshes once it
   * is done (RepositoryWindow's queue).
   */
  private static void queue(@NotNull RepoViewModel view, @NotNull String title, @NotNull QueuedCommand command) {
    view.getOperationQueue().execute(new OperationTask() {
      @NotNull
      @Override
      public Set getLockedRoots() {
        return Set.of();
      }

      @Nullable
      @Override
      public OperationResult execute(@NotNull Repository session, @NotNull MessageSource messages, @NotNull ChangeNotifier notifier,
                                     @NotNull ProgressMonitor monitor, @NotNull LineListener listener) throws RepoException {
        command.run(session, messages.getMessages(), monitor);
        return null;
      }
    }, new OperationTitle(title));
  }

  private interface QueuedCommand {
    void run(@NotNull Repository session, @NotNull MessageSink messages, @NotNull ProgressMonitor monitor) throws RepoException;
  }

  private interface FlowCommand {
    void run(@NotNull GitFlowOperations flow, @NotNull MessageSink messages) throws RepoException;
  }
}
