package norterex;

import java.util.List;
import java.util.function.Consumer;

import com.syntevo.norterex.ActionIds;
import org.jetbrains.annotations.NotNull;

/**
 * The menus and toolbars of the repository window's panels and the registry of its actions: Copy Message in the log and
 * the details of the history, refs, stashes and reflog modes.
 */
public final class ViewSetup {
  private static final String GLOBAL = "global";

  private final ActionRegistry actions = new ActionRegistry();

  public ViewSetup(@NotNull ViewContext viewContext, @NotNull ViewState viewState, @NotNull ClipboardService clipboard) {
    final List<AbstractAction> copy = List.of(new CopyTextHandler(clipboard, viewContext));
    copy.get(0).setText("Copy Message");
    actions.register(ActionIds.LOG_ACTION, copy);
    actions.register(ActionIds.DETAILS_ACTION, copy);
    viewState.addActions(copy);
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
    return actions.getActionGroup(GLOBAL).contains(action);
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
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getHistoryMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getRefsToolbar() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getRefsMenu() {
    return List.of();
  }

  @NotNull
  public List<AbstractAction> getBranchesActions() {
    return List.of();
  }
}
