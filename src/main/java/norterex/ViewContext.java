/*
 * Builds the SWT widget tree of a repository window and hands out empty areas that other code
 * fills with panels. A toolbar of radio items picks the view mode and notifies listeners. Below
 * it, a StackLayout switches between a graph page, a work-tree page, a clone page and a free
 * content page, and a progress area sits at the bottom. setView, setPanels and setContent decide
 * which page shows. The stored mode also decides whether the refs bar above the left list is
 * visible.
 */
package norterex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The areas of the repository window: the bar of view modes; for the history, refs, stashes and reflog modes the mode's
 * list beside the log, the commit's files, the file's diff and the commit's details; for the work-tree mode the work
 * tree's files, the commit to come, the index, the commit message and the details; the progress line below.
 */
public final class ViewContext {
  /**
   * Base texts of the mode items; setModifiedState rebuilds the work-tree label from this text, so
   * repeated calls never accumulate counts.
   */
  private static final Map<ViewMode, String> LABELS = Map.of(ViewMode.history, "My History", ViewMode.refs, "All Branches + Tags",
                                                             ViewMode.stashes, "Stashes", ViewMode.reflog, "Reflog", ViewMode.wt, "Work Tree");

  private final Composite composite;
  /**
   * One radio item per mode, filled in the constructor; setView keeps their selection in step with
   * the mode.
   */
  private final Map<ViewMode, ToolItem> modeItems = new EnumMap<>(ViewMode.class);
  /**
   * Called in registration order; only user clicks reach them, because setSelection in setView
   * sends no Selection event.
   */
  private final List<Consumer<ViewMode>> modeListeners = new ArrayList<>();
  /**
   * Stack whose topControl is one of the four pages; only show() changes it.
   */
  private final Composite pages;
  private final Composite graphPage;
  private final Composite workTreePage;
  private final Composite clonePage;
  private final Composite contentPage;
  private final Composite refsBar;
  /**
   * Stack with one area for each graph mode; the work-tree mode has no entry here.
   */
  private final Composite leftStack;
  private final Map<ViewMode, Composite> leftAreas = new EnumMap<>(ViewMode.class);
  private final Composite logArea;
  private final Composite statusArea;
  private final Composite filesArea;
  private final Composite workTreePanelArea;
  private final Composite workTreeArea;
  private final Composite commitSelectionArea;
  private final Composite indexArea;
  private final Composite commitArea;
  private final Composite detailsArea;
  private final Composite progressArea;
  @Nullable private ActionData actionData;
  @Nullable private ActionContext actionContext;
  /**
   * The mode last passed to setView; showRefsBar and getMode read it.
   */
  @NotNull private ViewMode mode = ViewMode.history;

  public ViewContext(@NotNull Composite parent) {
    composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    final ToolBar modeBar = new ToolBar(composite, SWT.FLAT);
    for (ViewMode viewMode : List.of(ViewMode.history, ViewMode.refs, ViewMode.stashes, ViewMode.reflog, ViewMode.wt)) {
      final ToolItem item = new ToolItem(modeBar, SWT.RADIO);
      item.setText(LABELS.get(viewMode));
      // SWT notifies both the radio item that lost selection and the one that gained it; this
      // check lets only the newly selected mode reach the listeners.
      item.addListener(SWT.Selection, event -> {
        if (item.getSelection()) {
          modeListeners.forEach(listener -> listener.accept(viewMode));
        }
      });
      modeItems.put(viewMode, item);
    }
    pages = new Composite(composite, SWT.NONE);
    // pages takes all spare height, so the progress area keeps its preferred height at the bottom.
    pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    pages.setLayout(new StackLayout());

    graphPage = new SashForm(pages, SWT.HORIZONTAL);
    final Composite left = new Composite(graphPage, SWT.NONE);
    left.setLayout(new GridLayout(1, false));
    // Stays empty and hidden until setRefsControl puts a control in it.
    refsBar = new Composite(left, SWT.NONE);
    refsBar.setLayout(new FillLayout());
    refsBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    leftStack = new Composite(left, SWT.NONE);
    leftStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    leftStack.setLayout(new StackLayout());
    for (ViewMode viewMode : List.of(ViewMode.history, ViewMode.refs, ViewMode.stashes, ViewMode.reflog)) {
      leftAreas.put(viewMode, area(leftStack));
    }
    final SashForm right = new SashForm(graphPage, SWT.VERTICAL);
    logArea = area(right);
    final SashForm files = new SashForm(right, SWT.HORIZONTAL);
    statusArea = area(files);
    filesArea = area(files);
    // The number of weights must match the number of sash children; with a 300-pixel width, status
    // gets 100 and files 200.
    files.setWeights(1, 2);
    workTreePanelArea = area(right);
    // Three children (the log, the files sash and the work-tree panel), so three weights; a
    // 600-pixel height splits into 300, 200 and 100.
    right.setWeights(3, 2, 1);
    ((SashForm)graphPage).setWeights(1, 3);

    workTreePage = new SashForm(pages, SWT.HORIZONTAL);
    workTreeArea = area(workTreePage);
    final SashForm commit = new SashForm(workTreePage, SWT.VERTICAL);
    commitSelectionArea = area(commit);
    indexArea = area(commit);
    commitArea = area(commit);
    detailsArea = area(commit);

    // Plain areas stacked in pages; only show() brings them forward.
    clonePage = area(pages);
    contentPage = area(pages);
    progressArea = new Composite(composite, SWT.NONE);
    progressArea.setLayout(new FillLayout());
    progressArea.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    // Runs last because setView touches leftStack, refsBar and pages, which must all exist by
    // then.
    setView(ViewMode.history, ViewSection.directories);
  }

  @NotNull
  private static Composite area(@NotNull Composite parent) {
    // FillLayout makes the panel placed in the area fill all of it.
    final Composite area = new Composite(parent, SWT.NONE);
    area.setLayout(new FillLayout());
    return area;
  }

  /**
   * Tells the listener the view mode the user picks in the window's bar.
   */
  public void addModeListener(@NotNull Consumer<ViewMode> listener) {
    modeListeners.add(listener);
  }

  @NotNull
  public Composite getComposite() {
    return composite;
  }

  @NotNull
  public Composite getProgressArea() {
    return progressArea;
  }

  @NotNull
  public Composite getLogArea() {
    return logArea;
  }

  @NotNull
  public Composite getFilesArea() {
    return filesArea;
  }

  @NotNull
  public Composite getStatusArea() {
    return statusArea;
  }

  @NotNull
  public Composite getHistoryArea() {
    return leftAreas.get(ViewMode.history);
  }

  @NotNull
  public Composite getRefsArea() {
    return leftAreas.get(ViewMode.refs);
  }

  @NotNull
  public Composite getBranchesArea() {
    // Returns the area shown in the stashes mode.
    return leftAreas.get(ViewMode.stashes);
  }

  @NotNull
  public Composite getSelectionArea() {
    // Returns the area shown in the reflog mode.
    return leftAreas.get(ViewMode.reflog);
  }

  @NotNull
  public Composite getWorkTreeArea() {
    return workTreeArea;
  }

  @NotNull
  public Composite getCommitSelectionArea() {
    return commitSelectionArea;
  }

  @NotNull
  public Composite getIndexArea() {
    return indexArea;
  }

  @NotNull
  public Composite getCommitArea() {
    return commitArea;
  }

  @NotNull
  public Composite getDetailsArea() {
    return detailsArea;
  }

  @NotNull
  public Composite getWorkTreePanelArea() {
    return workTreePanelArea;
  }

  @NotNull
  public Composite getCloneArea() {
    // The clone page itself; setPanels brings it forward only while cloning.
    return clonePage;
  }

  /**
   * Shows the panels the view made in the areas, in the mode; a clone shows its progress first.
   */
  public void setPanels(@NotNull Control history, @NotNull Control refs, @Nullable Control branches, @Nullable Control selection, @NotNull Control log,
                        @NotNull Control status, @NotNull Control files, @NotNull Control workTreePanel, @NotNull Control workTree,
                        @NotNull Control commitSelection, @NotNull Control index, @NotNull Control commit, @NotNull Control details,
                        @NotNull Control progress, @Nullable Control clone, @NotNull ViewMode mode, @NotNull ViewSection section,
                        @Nullable RepoMode repoMode) {
    for (Control control : new Control[]{history, refs, branches, selection, log, status, files, workTreePanel, workTree, commitSelection, index, commit,
                                         details, progress, clone}) {
      // branches, selection and clone may be null and are skipped.
      if (control != null) {
        control.setVisible(true);
      }
    }
    // For example, if repoMode is cloning but clone is null, the mode's page shows instead.
    if (repoMode == RepoMode.cloning && clone != null) {
      show(clonePage);
    }
    else {
      setView(mode, section);
    }
  }

  /**
   * Puts the control above the refs: it shows in the refs mode.
   */
  public void setRefsControl(@NotNull Control control) {
    // Moves the control into refsBar; showRefsBar shows it only while the mode is refs.
    control.setParent(refsBar);
    showRefsBar();
  }

  /**
   * Shows what the callback fills in place of the panels.
   */
  public void setContent(@NotNull LayoutCallback callback) {
    for (Control control : contentPage.getChildren()) {
      // Disposes the previous content, so repeated calls replace the content instead of stacking
      // it.
      control.dispose();
    }
    callback.layout(contentPage);
    show(contentPage);
  }

  public void setView(@NotNull ViewMode mode, @NotNull ViewSection section) {
    // Stored first, because showRefsBar reads it below.
    this.mode = mode;
    modeItems.forEach((viewMode, item) -> item.setSelection(viewMode == mode));
    if (mode == ViewMode.wt) {
      // The work-tree page shows without changing leftStack or the refs bar.
      show(workTreePage);
    }
    else {
      ((StackLayout)leftStack.getLayout()).topControl = leftAreas.get(mode);
      // Re-lays out the stack so the new top area gets its size.
      leftStack.layout();
      showRefsBar();
      show(graphPage);
    }
  }

  @NotNull
  public ViewMode getMode() {
    return mode;
  }

  /**
   * Shows in the work tree's mode item whether the work tree has changes and how many files changed.
   */
  public void setModifiedState(boolean modified, int changedCount) {
    // For example, modified with 3 changes gives "Work Tree (3)"; when not modified, the count is
    // ignored and the plain label shows.
    modeItems.get(ViewMode.wt).setText(LABELS.get(ViewMode.wt) + (modified ? " (" + changedCount + ")" : ""));
    // Re-lays out the toolbar so the item's width follows its new text.
    composite.layout(new Control[]{modeItems.get(ViewMode.wt).getParent()});
  }

  /**
   * The data and the context the view's actions run with.
   */
  public void setActionSource(@Nullable ActionData actionData, @Nullable ActionContext actionContext) {
    // Stored as given; both getters return null until this is called with values.
    this.actionData = actionData;
    this.actionContext = actionContext;
  }

  @Nullable
  public ActionData getActionData() {
    return actionData;
  }

  @Nullable
  public ActionContext getActionContext() {
    return actionContext;
  }

  /**
   * Lays the window out anew after its content changed.
   */
  public void update() {
    // Marks every level as changed and lays out all descendants, not only the direct children.
    composite.layout(true, true);
  }

  private void showRefsBar() {
    // The bar shows only in the refs mode and only once a control was set; exclude keeps
    // GridLayout from reserving space for it while hidden.
    final boolean visible = mode == ViewMode.refs && refsBar.getChildren().length > 0;
    refsBar.setVisible(visible);
    ((GridData)refsBar.getLayoutData()).exclude = !visible;
    // Re-lays out the parent so leftStack takes or gives back the bar's height.
    refsBar.getParent().layout(true, true);
  }

  private void show(@NotNull Composite page) {
    ((StackLayout)pages.getLayout()).topControl = page;
    // Re-lays out the stack so the page just brought to the top gets its size.
    pages.layout(true, true);
  }
}
