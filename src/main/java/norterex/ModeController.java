/*
 * Keeps the current view mode, the working-tree section and the selected and target keys in a
 * ModeState, and remembers one Focus for each non-working-tree mode in a map. updateFromModel
 * stores the GraphState and passes it the head branch, the commit key, the repo state and the
 * dirty flags. updateSelections and updateUiState give ModeState the selected and current node
 * keys, then reveal the target commit or rebuild every mode's focus. Focus writes through
 * storeFocus are ignored until updateFromModel has supplied a GraphState. Most state-changing
 * calls end by dumping the whole state to the debug log.
 */
package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the current view mode and the focus remembered for each mode.
 */
public class ModeController {
    private static final Logger log = LoggerFactory.getLogger("norterex.std.mode.transitions");

    /**
     * Holds mode, working-tree section, targets and the selected node and branch; the mode getters
     * below only delegate to it.
     */
    private final ModeState state = new ModeState();

    /*
        Focus remembered per view mode.
     */
    private final Map<ViewMode, Focus> focusByMode = new HashMap<>();

    /**
     * Graph state from the last updateFromModel, null before that and after clear; while null,
     * storeFocus and revealNode do nothing, and getTargetNode and getStatus return null.
     */
    @Nullable
    private GraphState selection;

    /**
     * Target commit copied from the latest LogState snapshot; updateSelections and filterNodes
     * wrap its id in a NodeKey as the node to reveal.
     */
    @Nullable
    private GraphCommit targetNode;

    /**
     * Stash selection returned by getSelectionState; reset to EMPTY by clear.
     */
    @NotNull
    private SelectionSet selectionState = SelectionSet.EMPTY;

    @NotNull
    public ViewMode getMode() {
        return state.getMode();
    }

    @Nullable
    public ViewTarget getNode() {
        return state.getNodeMode();
    }

    @NotNull
    public ViewSection getWtMode() {
        return state.getWtMode();
    }

    @Nullable
    public ViewMode getTargetMode() {
        return state.getTargetMode();
    }

    @Nullable
    public ViewSection getTargetWtMode() {
        return state.getTargetWtMode();
    }

    @Nullable
    public Ref2 getBranch() {
        return state.getTargetBranch();
    }

    /**
     * Resolves the target NodeKey held by ModeState to a commit through the repository of the
     * current graph state; null if the graph state, the repository or the key is missing.
     */
    @Nullable
    public GraphCommit getTargetNode() {
        if (selection == null) {
            return null;
        }

        Repository2 r = selection.getRepository();
        if (r == null) {
            return null;
        }

        NodeKey nK = state.getTargetNode();
        return nK != null ? r.getNode(nK.getId()) : null;
    }

    @Nullable
    public Focus getFocus() {
        // Working-tree mode returns null without consulting the map, and no caller ever stores a
        // focus under wt.
        var mode = state.getMode();

        return mode != ViewMode.wt ? focusByMode.get(mode) : null;
    }

    @Nullable
    public RepoStatus getStatus() {
        return selection != null ? selection.getStatus() : null;
    }


    public boolean setMode(@NotNull ViewMode mode,
                           @Nullable ViewTarget node) {
        boolean res = state.setMode(mode, node);
        log("setMode");

        return res;
    }


    public boolean setWtMode(ViewSection wt) {
        boolean res = state.setWtMode(wt);
        log("setWtMode");

        return res;
    }


    /**
     * Reads the target commit into targetNode before updateFocuses uses it, hands the selected
     * commit key and both sources' current keys to ModeState, then reveals the target in the
     * current mode's focus; with onFly the stash selection is derived from the selected commit
     * instead of taken from ss.
     */
    public void updateSelections(@NotNull LogState snapshot,
                                 @NotNull NodeSource ns,
                                 @NotNull NodeSource toNs,
                                 @NotNull SelectionSet ss,
                                 boolean onFly) {
        var selection = snapshot.getSelectedCommit();
        this.targetNode = snapshot.getTargetCommit();

        var entry = ns.getCurrent();
        var toEntry = toNs.getCurrent();

        NodeKey nK = selection != null ? new NodeKey(selection.getId()) : null;

        state.updateSelections(nK,
                entry != null ? entry.getKey() : null,
                toEntry != null ? toEntry.getKey() : null);

        var mode = this.state.getMode();

        // updateFocuses yields an empty set when there is no target, no focus for the mode, or the
        // focus already resolves to just the target; revealNode is still called and its result is
        // discarded.
        revealNode(updateFocuses(targetNode != null ? Collections.singleton(new NodeKey(targetNode.getId())) : Collections.emptySet(), mode),
                false);

        this.selectionState = onFly ?
                selectionFor(selection) :
                ss;
        log("updateSelections");
    }


    /**
     * Same key handoff as updateSelections, but through ModeState.updateUiState, and it rebuilds
     * all four mode focuses instead of revealing; the stash selection is always the given set.
     */
    public void updateUiState(@NotNull LogState snapshot,
                              @NotNull NodeSource selectableSource,
                              @NotNull NodeSource selectableSource1,
                              @NotNull SelectionSet set,
                              @NotNull ReflogSource reflogSource) {
        var selection = snapshot.getSelectedCommit();
        this.targetNode = snapshot.getTargetCommit();

        var entry = selectableSource.getCurrent();
        var toEntry = selectableSource1.getCurrent();

        NodeKey nK = selection != null ? new NodeKey(selection.getId()) : null;

        state.updateUiState(nK,
                entry != null ? entry.getKey() : null,
                toEntry != null ? toEntry.getKey() : null);

        storeFocuses(selectableSource,
                selectableSource1,
                set,
                reflogSource);
        this.selectionState = set;
        log("updateUiState");
    }

    public void updateFromModel(@NotNull GraphState target, @Nullable ViewMode mode) {
        // Stored before the layout check, so focus caching becomes active even when the layout is
        // null; in that case ModeState is left unchanged and nothing is logged.
        this.selection = target;

        GraphLayout model;
        if ((model = target.getLayout()) == null) {
            return;
        }

        Repository2 r = target.getRepository();
        // The selected node key is set only when the layout's commit id resolves to a commit in
        // the repository, while targetKey passes the raw id either way.
        GraphCommit selectedCommit = r != null ? r.getNode(model.getCommitId()) : null;

        // Some model values may be null.
        Ref2 headBranch = model.getCurrentBranch();
        ObjectKey targetKey = model.getCommitId();
        RepoState folded = target.getRepoState();
        RepoStatus status = target.getStatus();

        // Without a status all three flags are false; wtDirty needs at least one working-tree
        // change, and stashDirty at least one stash.
        boolean wtDirty = status != null && status.getWorkingTreeChanges() > 0;
        boolean indexDirty = status != null && status.isIndexDirty();
        boolean stashDirty = status != null && status.getStashCount() > 0;

        // A missing current branch becomes Ref2.NONE, so ModeState never receives a null branch
        // from here.
        state.updateFromModel(selectedCommit != null ? new NodeKey(selectedCommit.getId()) : null,
                headBranch != null ? headBranch : Ref2.NONE,
                targetKey,
                folded,
                wtDirty,
                indexDirty,
                stashDirty,
                mode);
        log("updateFromModel");
    }

    /**
     * Rebuilds every mode's focus from the sources without touching ModeState.
     */
    public void updateFocus(@NotNull NodeSource ns,
                            @NotNull NodeSource rs,
                            @NotNull SelectionSet ss,
                            @NotNull ReflogSource reflogSource) {
        storeFocuses(ns,
                rs,
                ss,
                reflogSource);
        log("updateFocus");
    }

    /**
     * Rebuilds only the current mode's focus, with an empty filter set unlike storeFocuses; an
     * empty selection produces null, which storeFocus writes and so clears the remembered focus.
     */
    public void setFocus(@NotNull NodeSource ns,
                         @NotNull NodeSource rs,
                         @NotNull SelectionSet ss,
                         @NotNull ReflogSource reflogSource) {
        var mode = getMode();

        Focus focus = null;
        if (mode == ViewMode.history) {
            var gS = ns.getSelection();
            if (gS.size() >= 1) {
                // createFocus returns null for three or more nodes, so a large history selection
                // also clears the focus; the refs branch below builds its NodesFocus with no such
                // cap.
                focus = createFocus(gS, Collections.emptySet());
            }
        } else if (mode == ViewMode.refs) {
            var gS = rs.getSelection();
            if (gS.size() >= 1) {
                focus = new NodesFocus(gS
                        .stream()
                        .map(Selectable::getKey)
                        .collect(Collectors.toSet()),
                        Collections.emptySet(),
                        false);
            }
        } else if (mode == ViewMode.stashes) {
            var item = ss.getSelected();
            if (item != null) {
                focus = new StashFocus(item.getCommitId(),
                        Collections.emptySet(),
                        false);
            }
        } else if (mode == ViewMode.reflog) {
            var e = reflogSource.getSelected();
            if (e != null) {
                focus = new ReflogFocus(e.getNewId(),
                        Collections.emptySet(),
                        false);
            }
        } else {
            // Working-tree mode keeps no focus, so it returns before storing or logging.
            Preconditions.check(mode == ViewMode.wt);
            return;
        }

        storeFocus(mode,
                focus);
        log("setFocus");
    }

    /**
     * Only ModeState is reset; the focus map, graph state, target and stash selection are kept.
     */
    public void reset() {
        state.reset();
    }

    /**
     * Replaces the current mode's focus with what GraphState.reveal makes of it for the given keys
     * and returns it; with no graph state or no focus for the mode, it returns null and leaves the
     * map untouched.
     */
    @Nullable
    public Focus revealNode(@NotNull Set<NodeKey> keysToReveal,
                            boolean checkCoords) {
        if (selection == null) {
            return null;
        }

        ViewMode mode = getMode();
        var focus = focusByMode.get(mode);
        if (focus == null) {
            return null;
        }

        var fFocus = GraphState.reveal(focus, keysToReveal, checkCoords, selection);
        focusByMode.put(mode, fFocus);
        log("setNodeToReveal");

        return fFocus;
    }

    @NotNull
    public SelectionSet getSelectionState() {
        return selectionState;
    }

    /**
     * Keeps the focus map and ModeState; until updateFromModel runs again, focus writes are
     * ignored.
     */
    public void clear() {
        selection = null;
        targetNode = null;
        selectionState = SelectionSet.EMPTY;
    }

    @NotNull
    private SelectionSet selectionFor(@Nullable GraphCommit selection) {
        StashSet streamInfo;
        if (selection == null ||
                this.selection == null ||
                (streamInfo = this.selection.getStreamInfo()) == null) {
            return SelectionSet.EMPTY;
        }

        ObjectKey oK = selection.getId();
        if (oK == null) {
            return SelectionSet.EMPTY;
        }

        var items = streamInfo.getEntries();
        for (var item : items) {
            if (Objects.equals(item.getCommitId(), oK)) {
                return new SelectionSet(Collections.singletonList(item));
            }
        }

        return SelectionSet.EMPTY;
    }

    /**
     * Rebuilds the focuses for history, refs, stashes and reflog, each with the nodes filterNodes
     * gives for that mode read before the new value is stored; a mode with nothing selected gets
     * null.
     */
    private void storeFocuses(@NotNull NodeSource ns,
                              @NotNull NodeSource toNs,
                              @NotNull SelectionSet ss,
                              @NotNull ReflogSource reflogSource) {
        var gS = ns.getSelection();
        storeFocus(ViewMode.history, gS.size() >= 1 ? createFocus(gS, filterNodes(ViewMode.history)) : null);

        var rS = toNs.getSelection();
        storeFocus(ViewMode.refs, rS.size() >= 1 ? createFocus(rS, filterNodes(ViewMode.refs)) : null);

        var item = ss.getSelected();
        storeFocus(ViewMode.stashes, item != null ? new StashFocus(item.getCommitId(),
                filterNodes(ViewMode.stashes),
                false) : null);

        var e = reflogSource.getSelected();
        storeFocus(ViewMode.reflog, e != null ? new ReflogFocus(e.getNewId(),
                filterNodes(ViewMode.reflog),
                false) : null);
    }

    /**
     * Keeps the cached focus when it still has nodes to reveal and equals what revealing the new
     * focus's own nodes with checkCoords true would produce; in every other case, a null new focus
     * included, the new value replaces it.
     */
    private void storeFocus(ViewMode m,
                            @Nullable Focus fToSet) {
        if (this.selection == null) {
            return;
        }

        var fInCache = focusByMode.get(m);
        boolean validRevealNodes = fInCache != null &&
                fInCache.hasNodesToReveal() &&
                fToSet != null &&
                Objects.equals(fInCache, GraphState.reveal(fToSet,
                        fToSet.getNodes(),
                        true,
                        this.selection));

        if (!validRevealNodes) {
            focusByMode.put(m, fToSet);
        }
    }

    /**
     * Returns early when debug is off, so none of the state strings are built.
     */
    private void log(@NotNull String source) {
        if (!log.isDebugEnabled()) {
            return;
        }

        log.debug("=============================== " + source + " ===============================");
        log.debug("Selected Mode  : " + state.getMode());
        log.debug("Selected Node  : " + state.getSelectedNode());
        log.debug("Selected Branch: " + state.getSelectedBranch());
        log.debug("Target Mode    : " + state.getTargetMode());
        log.debug("Target WT Mode : " + state.getTargetWtMode());
        log.debug("Target Node    : " + state.getTargetNode());
        log.debug("Target Branch  : " + state.getTargetBranch());
        log.debug("History Focus  : " + focusByMode.get(ViewMode.history));
        log.debug("Refs Focus     : " + focusByMode.get(ViewMode.refs));
        log.debug("Stashes Focus  : " + focusByMode.get(ViewMode.stashes));
        log.debug("Reflog Focus   : " + focusByMode.get(ViewMode.reflog));
    }

    /**
     * For the current mode the nodes come from updateFocuses on the target commit, so they are
     * empty once that focus already resolves to the target; other modes reuse the nodes of their
     * remembered focus, or an empty set.
     */
    @NotNull
    private Set<NodeKey> filterNodes(@NotNull ViewMode m) {
        if (m == getMode()) {
            return updateFocuses(targetNode != null ? Collections.singleton(new NodeKey(targetNode.getId())) : Collections.emptySet(), m);
        }

        var handle = focusByMode.get(m);
        var commits = handle != null ?
                handle.getNodes() :
                Collections.<NodeKey>emptySet();

        return commits;
    }

    /**
     * Returns ns only when it differs from the nodes the mode's remembered focus resolves to in
     * the graph state; a focus resolving to {A} gives empty for ns {A} and gives {B} for ns {B};
     * empty ns, no focus or no graph state give empty.
     */
    @NotNull
    private Set<NodeKey> updateFocuses(@NotNull Set<NodeKey> ns,
                                       @NotNull ViewMode m) {
        if (ns.isEmpty()) {
            return Collections.emptySet();
        }

        // Old focus handle.
        var handle = focusByMode.get(m);
        if (handle == null ||
                selection == null) {
            return Collections.emptySet();
        }
        // Old set of nodes.
        var coords = selection.resolveNodes(handle);
        return Objects.equals(coords,
                ns) ? Collections.emptySet() : ns;
    }

    /**
     * Builds a NodesFocus from the items' keys with toFilter and false; one or two items qualify,
     * three or more give null, and both callers rule out an empty set beforehand.
     */
    @Nullable
    private Focus createFocus(@NotNull Set<Selectable> source,
                              @NotNull Set<NodeKey> toFilter) {
        if (source.size() >= 3) {
            return null;
        }

        return new NodesFocus(source.stream().map(selectable -> selectable.getKey()).collect(Collectors.toSet()),
                toFilter,
                false);
    }
}
