package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of the repository window beside its views: the view mode the user picks (kept by the active view's mode
 * controller), what is busy, the commit message typed, the window's actions and what they run on.
 */
public final class ViewState implements ActionData, DataProvider, NodeProvider {
  @NotNull private final ViewContext viewContext;
  @NotNull private final Preferences graphOptions;
  @NotNull private final ProcessContext processContext;
  private final Set<Object> busy = new HashSet<>();
  private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
  private final List<AbstractAction> actions = new ArrayList<>();
  @NotNull private PanelState panelState = new PanelState("", false);
  @Nullable private RepoViewModel active;
  @Nullable private ModeController modeController;
  @Nullable private GraphState graphState;
  @NotNull private final ActionContext actionContext = new ActionContext() {
    /**
     * Runs the window's action of the name.
     */
    @Override
    public void perform(@NotNull ActionTarget target, @NotNull String argument) {
      for (AbstractAction action : actions) {
        if (argument.equals(action.getText())) {
          action.run();
        }
      }
    }

    @NotNull
    @Override
    public ProcessContext getProcessContext() {
      return processContext;
    }

    /**
     * @return runs commands on the active view's repository; what they change refreshes the view
     */
    @NotNull
    @Override
    public RepositoryExecutor getExecutor() {
      final RepoViewModel view = Preconditions.checkNotNull(active);
      return new RepositoryExecutor(view.getRepository(), (path, kind, recursive) -> ThreadChecker.runInUi(() -> {
        if (active == view) {
          view.refresh(true, List.of(new PathSpec(path, PathScope.DIRECT)), false);
        }
      }, null), processContext);
    }

    @NotNull
    @Override
    public ViewContext getView() {
      return viewContext;
    }
  };

  public ViewState(@NotNull ViewContext viewContext, @NotNull Preferences graphOptions, @NotNull ProcessContext processContext) {
    this.viewContext = viewContext;
    this.graphOptions = graphOptions;
    this.processContext = processContext;
    viewContext.addModeListener(mode -> showView(mode, null));
  }

  public boolean isBusy(@NotNull Object owner) {
    return busy.contains(owner);
  }

  /**
   * Marks the owner's work busy or done; the window shows the wait cursor while anything is busy.
   */
  public void setBusy(@NotNull Object owner, boolean isBusy) {
    if (isBusy ? busy.add(owner) : busy.remove(owner)) {
      viewContext.getComposite().setCursor(busy.isEmpty() ? null : ThreadChecker.getCursor(SWT.CURSOR_WAIT));
      updateActions();
    }
  }

  /**
   * The window's actions, whose enabled state follows the window's state.
   */
  public void addActions(@NotNull Collection<AbstractAction> actions) {
    this.actions.addAll(actions);
  }

  public void updateActions() {
    for (AbstractAction action : actions) {
      if (action instanceof PresentationAction presentation) {
        presentation.updateState();
      }
      else {
        action.update();
      }
    }
  }

  @Nullable
  public DataProvider getDataProvider() {
    return graphState != null ? this : null;
  }

  @Nullable
  public NodeProvider getNodeProvider() {
    return active != null ? this : null;
  }

  @NotNull
  public PanelState getPanelState() {
    return panelState;
  }

  public void setPanelState(@NotNull PanelState panelState) {
    this.panelState = panelState;
  }

  @NotNull
  public ViewMode getView() {
    return modeController != null ? modeController.getMode() : ViewMode.history;
  }

  @NotNull
  public ViewSection getSection() {
    return modeController != null ? modeController.getWtMode() : ViewSection.directories;
  }

  @Nullable
  public ViewTarget getTarget() {
    return modeController != null ? modeController.getNode() : null;
  }

  public void addListener(@NotNull StateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull StateListener listener) {
    listeners.remove(listener);
  }

  /**
   * The model of the active view, null while it has none to show.
   */
  public void setGraphState(@Nullable GraphState graphState) {
    this.graphState = graphState;
  }

  @NotNull
  public Preferences getGraphOptions() {
    return graphOptions;
  }

  /**
   * @return the view the window shows, null while none is active
   */
  @Nullable
  RepoViewModel getActiveView() {
    return active;
  }

  public void activate(@NotNull RepoViewModel view, @NotNull ModeController modeController) {
    this.active = view;
    this.modeController = modeController;
    viewContext.setActionSource(this, actionContext);
    updateActions();
  }

  public void deactivate() {
    active = null;
    modeController = null;
    graphState = null;
    viewContext.setActionSource(null, null);
    updateActions();
  }

  /**
   * Shows the view mode, focusing the target in it.
   */
  public void showView(@NotNull ViewMode mode, @Nullable ViewTarget target) {
    if (modeController == null) {
      return;
    }
    modeController.setMode(mode, target);
    if (target == ViewTarget.commit || target == ViewTarget.wtFiles) {
      modeController.setWtMode(target == ViewTarget.commit ? ViewSection.commit : ViewSection.directories);
    }
    for (StateListener listener : listeners) {
      listener.stateChanged();
    }
  }

  @NotNull
  @Override
  public Path getRoot() {
    return graphState != null ? graphState.getLocation() : Path.of("");
  }

  @Override
  public void selectRef(@NotNull Ref2 ref) {
    if (active != null) {
      active.setSelectedRef(ref);
    }
  }

  @Override
  public void selectCommit(@NotNull ObjectKey commit) {
    if (active != null) {
      active.setSelectedCommit(commit);
    }
  }

  @Override
  public void selectFile(@NotNull FilePathSpec file) {
    showView(ViewMode.wt, ViewTarget.wtFiles);
  }

  /**
   * @return what the log of the active view selects
   */
  @Nullable
  @Override
  public LogState getSelection() {
    return active != null ? active.getLogPanel() : null;
  }

  @NotNull
  @Override
  public Object getOwner() {
    return viewContext.getComposite().getShell();
  }
}
