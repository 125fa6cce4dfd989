/*
 * Shows a repository's commit graph as an SWT table, one row per visible commit. update rebuilds
 * rows, lanes and lane colours from a GraphState, loading commit data through a cache, and, with a
 * path set, keeps only the commits that a JGit walk reports as changing it. Paint events draw the
 * lane dot and the ref cells, while double clicks go to handlers set from outside. rows follows
 * the table's item order, which select and getState rely on. The selection is read back from the
 * table each time, and selection listeners fire on user selection and on some programmatic
 * selections.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import com.syntevo.norterex.ActionIds;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log: the commits of the model's graph, one row each with its lane in the colour scheme's colour, its refs (drawn as
 * the ref column's cells), message, author and date; limited to a file, only the commits that change it, as
 * {@code git log -- <file>} gives them. Double-clicking a row's refs goes to its first ref, its lane to its first parent.
 */
final class LogPanel extends ViewPanel {
  /**
   * Used only to log a failure to read commits.
   */
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.log");
  /**
   * Horizontal pixels between lanes: a commit in lane 2 gets its dot at x + 2 + 24.
   */
  private static final int LANE_WIDTH = 12;

  @NotNull private final ModeController modeController;
  @NotNull private final Table table;
  @NotNull private final CommitColorScheme colors;
  private final List<Runnable> selectionListeners = new ArrayList<>();
  /**
   * Same order as the table's items, so a row's index is its item's index.
   */
  private final List<GraphCommit> rows = new ArrayList<>();
  /**
   * Cache of loaded commit data by id; update does not clear it, so a commit is read once per
   * panel.
   */
  private final Map<ObjectKey, CommitData> commits = new HashMap<>();
  /**
   * Branch ref to lane index, numbered in the order the refs first appear in rows.
   */
  private final Map<Ref2, Integer> lanes = new LinkedHashMap<>();
  /**
   * Filled through the colour scheme's callback; a commit without an entry gets no dot.
   */
  private final Map<GraphCommit, Color> laneColors = new HashMap<>();
  @NotNull private LogPanelConfig config = new LogPanelConfig("yyyy-MM-dd HH:mm");
  @Nullable private GraphState shown;
  @Nullable private FilePathSpec path;
  /**
   * No-op defaults, so double clicks do nothing until setNavigationHandlers is called.
   */
  @NotNull private Consumer<Ref2> refHandler = ref -> { };
  @NotNull private Consumer<ObjectKey> commitHandler = commit -> { };

  LogPanel(@NotNull GraphModel graph, @NotNull Composite parent, @NotNull ViewState viewState, @NotNull ChangeTracker tracker,
           @NotNull ModeController modeController, @NotNull com.syntevo.norterex.AppContext appContext, @NotNull ViewAction busy,
           @NotNull ViewFormat format) {
    this.modeController = modeController;
    table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    final String[] names = {"Graph", "Refs", "Message", "Author", "Date"};
    final int[] widths = {80, 150, 350, 120, 120};
    for (int i = 0; i < names.length; i++) {
      final TableColumn column = new TableColumn(table, SWT.NONE);
      column.setText(names[i]);
      column.setWidth(widths[i]);
    }
    tracker.track(table, "log");
    colors = new CommitColorScheme(appContext.getGraphSettings(), new ThemeSettings(false));
    table.addListener(SWT.Selection, event -> fireSelection());
    table.addListener(SWT.PaintItem, event -> {
      // Text is left empty for the first two columns; their content is painted here.
      final GraphCommit commit = (GraphCommit)event.item.getData();
      final Color color = laneColors.get(commit);
      if (event.index == 0 && color != null) {
        final int lane = lanes.getOrDefault(commit.getBranchRef(), 0);
        event.gc.setBackground(color);
        // An 8×8 dot, vertically centred by height / 2 - 4; a commit without a branch ref is drawn
        // in lane 0.
        event.gc.fillOval(event.x + 2 + lane * LANE_WIDTH, event.y + event.height / 2 - 4, 8, 8);
      }
      else if (event.index == 1 && shown != null) {
        final PullRequestInfo info = shown.getPullRequestInfo();
        final Entry head = info != null ? info.getCurrentEntry() : null;
        RefColumn.paint(commit.getRefEntries(), info, head != null ? head.getRef() : null, event.x, event.y, event.height, event.detail, event.gc);
      }
    });
    table.addListener(SWT.MouseDoubleClick, event -> {
      final TableItem item = table.getItem(new Point(event.x, event.y));
      final GraphCommit commit = item != null ? (GraphCommit)item.getData() : null;
      // Refs cell first, then the graph cell; a commit without refs or parents ignores the click
      // there.
      if (commit != null && item.getBounds(1).contains(event.x, event.y) && !commit.getRefEntries().isEmpty()) {
        refHandler.accept(commit.getRefEntries().get(0).getRef());
      }
      else if (commit != null && item.getBounds(0).contains(event.x, event.y) && !commit.getParents().isEmpty()) {
        commitHandler.accept(commit.getParents().get(0).getId());
      }
    });
  }

  void setConfig(@NotNull LogPanelConfig config) {
    this.config = config;
  }

  void setActionRegistry(@NotNull ActionRegistry registry) {
    registry.getActionGroup(ActionIds.LOG_ACTION).forEach(this::addAction);
  }

  @NotNull
  Supplier<List<GraphCommit>> getSelectionProvider() {
    // Reads the table each time it is asked, not when it is created.
    return () -> getState().getSelectedCommits();
  }

  void addSelectionListener(@NotNull Runnable listener) {
    selectionListeners.add(listener);
  }

  /**
   * @param files goes to a file of the log; the log shows none yet
   */
  void setNavigationHandlers(@NotNull Consumer<Ref2> refs, @NotNull Consumer<ObjectKey> commits, @NotNull Consumer<FilePathSpec> files) {
    this.refHandler = refs;
    this.commitHandler = commits;
  }

  /**
   * Shows the model's graph, keeping the selection; a new model selects the entries the revelation names, else HEAD's
   * commit if nothing is selected.
   */
  void update(@NotNull GraphState model, @NotNull Revelation revelation, boolean reset) {
    // Captured before the table is emptied, because getState reads its selection.
    final Set<ObjectKey> selected = getState().getSelectedCommits().stream().map(GraphCommit::getId).collect(Collectors.toSet());
    shown = model;
    rows.clear();
    lanes.clear();
    laneColors.clear();
    table.removeAll();
    final Repository2 repository = model.getRepository();
    // The model is still remembered as shown, but the table stays empty.
    if (repository == null) {
      return;
    }
    colors.setRepositoryState(repository);
    try (Repository3 repo = Repository3.open2(model.getLocation(), null, ConfigScope2.DEFAULT)) {
      // Null means no path limit; the set is computed afresh on each update.
      final Set<ObjectKey> changing = path != null ? changing(repo, path, repository.getCommitGraph()) : null;
      for (GraphCommit commit : repository.getCommitGraph()) {
        // Invisible end nodes never get a row.
        if (commit.isInvisibleEndNode() || changing != null && !changing.contains(commit.getId())) {
          continue;
        }
        CommitData data = commits.get(commit.getId());
        if (data == null) {
          data = repo.loadObject(commit.getId(), CommitMessageParser.PARSER);
          commits.put(commit.getId(), data);
        }
        addRow(commit, data);
      }
    }
    catch (RepoException | IOException e) {
      // Rows added before the failure stay; selection below works on those.
      LOG.error("Reading the commits of " + model.getLocation() + " failed", e);
    }
    final Set<ObjectKey> revealed = new HashSet<>();
    for (GraphNode node : revelation.getNodes()) {
      final GraphCommit commit = repository.findRef(node.getRef());
      if (commit != null) {
        revealed.add(commit.getId());
      }
    }
    // Refs named by the revelation win over the previous selection; an empty result leaves nothing
    // selected.
    select(!revealed.isEmpty() ? revealed : selected);
    final GraphLayout layout = model.getLayout();
    // Only on reset and with nothing selected does HEAD's commit from the layout become the
    // selection.
    if (reset && table.getSelectionCount() == 0 && layout != null && layout.getCommitId() != null) {
      select(Set.of(layout.getCommitId()));
    }
    table.showSelection();
  }

  /**
   * Limits the log to the commits that change the file, or shows all for null.
   */
  void setPath(@Nullable FilePathSpec path) {
    this.path = path;
    if (shown != null) {
      // Rebuilds from the last model with nothing to reveal and without reset, so the previous
      // selection is kept where its rows remain.
      update(shown, Revelation.NONE, false);
    }
  }

  /**
   * @return the commits among those given that change the path, merges that keep a parent's version of it left out
   */
  @NotNull
  private static Set<ObjectKey> changing(@NotNull Repository3 repo, @NotNull FilePathSpec path, @NotNull Iterable<GraphCommit> commits) throws IOException {
    final Set<ObjectKey> changing = new HashSet<>();
    // The walk's tree filter passes only commits that differ on the path; starting from every
    // graph commit, the walk may also yield ids outside the graph, which update only tests for
    // membership.
    try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repo.getLayout()); RevWalk walk = new RevWalk(git)) {
      walk.setTreeFilter(AndTreeFilter.create(PathFilter.create(path.getPath()), TreeFilter.ANY_DIFF));
      for (GraphCommit commit : commits) {
        // Converts the id through its name into JGit's ObjectId.
        walk.markStart(walk.parseCommit(ObjectId.fromString(commit.getId().getName())));
      }
      for (RevCommit commit : walk) {
        changing.add(ObjectKeyFactory.of(commit));
      }
    }
    return changing;
  }

  private void addRow(@NotNull GraphCommit commit, @NotNull CommitData data) {
    rows.add(commit);
    if (commit.getBranchRef() != null) {
      // The first branch ref gets lane 0, each new one the next number.
      lanes.putIfAbsent(commit.getBranchRef(), lanes.size());
    }
    if (commit.getColorKey() != null) {
      // The colour arrives through the callback and is stored for paint events.
      colors.assignColor(new ColorRequest(commit, commit.getColorKey()), List.of(), false, color -> laneColors.put(commit, color));
    }
    final TableItem item = new TableItem(table, SWT.NONE);
    item.setData(commit);
    // Only the message's first line is shown; a missing message gives an empty cell.
    final String message = data.getMessage() != null ? data.getMessage().lines().findFirst().orElse("") : "";
    item.setText(new String[]{"", "", message, String.valueOf(data.getAuthor().getName()), config.formatDate(data.getAuthor().getTime())});
  }

  /**
   * Selects the node the model asks for (HEAD moved to it).
   */
  void sync() {
    final GraphCommit target = modeController.getTargetNode();
    if (target != null) {
      // Does not notify selection listeners, unlike selectCommit.
      select(Set.of(target.getId()));
      table.showSelection();
    }
  }

  /**
   * Selects what the focus of the view mode asks for (its nodes to reveal, else its nodes), as if the user had.
   */
  void invalidate() {
    final Focus focus = modeController.getFocus();
    if (focus == null) {
      return;
    }
    final Set<ObjectKey> ids = (focus.hasNodesToReveal() ? focus.getNodesToReveal() : focus.getNodes()).stream().map(NodeKey::getId)
      .collect(Collectors.toSet());
    // Listeners are told only when some row matched and the selection actually changed.
    if (select(ids)) {
      table.showSelection();
      fireSelection();
    }
  }

  void refresh() {
    table.redraw();
  }

  void selectCommit(@Nullable ObjectKey commit) {
    // A null or unknown commit leaves the current selection as it is, since select changes nothing
    // without a match; listeners are still told.
    select(commit != null ? Set.of(commit) : Set.of());
    table.showSelection();
    fireSelection();
  }

  /**
   * @return whether a row of the commits was selected
   */
  private boolean select(@NotNull Set<ObjectKey> ids) {
    final List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      if (ids.contains(rows.get(i).getId())) {
        indices.add(i);
      }
    }
    // Without a match the table keeps its current selection.
    if (indices.isEmpty()) {
      return false;
    }
    table.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
    return true;
  }

  private void fireSelection() {
    for (Runnable listener : selectionListeners) {
      listener.run();
    }
  }

  @NotNull
  LogState getState() {
    final List<GraphCommit> selected = new ArrayList<>();
    for (TableItem item : table.getSelection()) {
      selected.add((GraphCommit)item.getData());
    }
    // Commit data and info come from the first selected row only; CommitInfo needs both a shown
    // model and cached data.
    final CommitData data = !selected.isEmpty() ? commits.get(selected.get(0).getId()) : null;
    return new LogState(shown, selected, data != null && shown != null ? CommitInfo.of(shown.getLocation(), data) : null);
  }

  @NotNull
  @Override
  public Control getControl() {
    return table;
  }
}
