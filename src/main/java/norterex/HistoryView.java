/*
 * Shows a table of repository entries with their pull requests and keeps the selection across
 * rebuilds. The constructor wraps the table in an info banner and wires a shared
 * HistoryLabelProvider into both the table model and a quick search. Callers push state through
 * update, which rebuilds rows only when asked. Each entry row is followed by an optional
 * branch-pair row for a tracked branch that is ahead or behind, then by its pull requests. Pull
 * requests with no entry come last. Selection readers translate the chosen rows back into entries,
 * local branches, stashes and pull requests.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryView {
   private final ModeController repository;
   private final HistoryTableModel historyModel;
   private final Composite composite;
   /**
    * Shown when the table is empty; it also records whether the last rebuild had pull request
    * info, since it is non-empty only after such a rebuild.
    */
   private String emptyMessage = "";

   public HistoryView(@NotNull ModeController repository, @NotNull CommitSource context, @NotNull ViewFormat colorer, @NotNull RowInspector inspector, @NotNull Preferences theme, @NotNull Composite parent) {
      this.repository = repository;
      this.composite = InfoBanner.create(
         parent,
         "To see remote branches or tags, select *All Branches + Tags* below.",
         "std.myHistory.info",
         theme
      );
      Color ahead = colorer.getColor("graph.aheadBehindForeground");
      Color behind = colorer.getColor("graph.aheadBehindDimmedForeground");
      HistoryLabelProvider labels = new HistoryLabelProvider(context, ahead, behind, this.composite, inspector);
      this.historyModel = new HistoryTableModel(labels, this.composite);
      this.historyModel.setup();
      // The supplier reads the field on each call, so later changes in rebuildRows show without
      // re-registering.
      this.historyModel.setEmptyTextSupplier(() -> this.emptyMessage);
      (new RefLabelProvider(this, "My History", this.historyModel.getViewer(), labels)).install();
   }

   public Control getControl() {
      return this.composite;
   }

   public void dispose() {
      this.composite.dispose();
   }

   public void setSelectedRef(@NotNull AbstractAction ref) {
      this.historyModel.setAction(ref);
   }

   public void setSelectedCommits(@NotNull Collection commit, @NotNull Collection others) {
      this.historyModel.setCommitSource(commit);
      this.historyModel.setOtherCommits(others);
   }

   /**
    * Besides the model's double-click action, a plain single left click on an item runs the same
    * listener.
    */
   public void addDoubleClickListener(Runnable listener) {
      this.historyModel.setDoubleClickAction(listener);
      Table table = this.historyModel.getViewer().getTable();
      table.addListener(SWT.MouseDown, event -> {
         // plain left click on an item
         if (event.button == 1 && event.stateMask == 0 && event.count == 1) {
            TableItem item = table.getItem(new Point(event.x, event.y));
            if (item == null) {
               return;
            }

            listener.run();
         }
      });
   }

   @NotNull
   public HistorySelection getNodeState() {
      // Groups the selected rows by kind; a branch-pair row contributes its local branch and marks
      // hasLocalBranches.
      List<FileEntry> files = new ArrayList();
      List<LocalBranchEntry> refs = new ArrayList();
      List<PullRequestItem> gitReps = new ArrayList();
      StashEntry stashRefOrConfig = null;
      boolean hasLocalBranches = false;

      for (HistoryRow row : this.historyModel.getSelectedRows()) {
         if (row.branchPair != null) {
            refs.add(row.branchPair.branch);
            hasLocalBranches = true;
         } else if (row.id instanceof FileEntry) {
            files.add((FileEntry)row.id);
         } else if (row.id instanceof LocalBranchEntry) {
            refs.add((LocalBranchEntry)row.id);
         } else if (row.id instanceof StashEntry) {
            // Only one stash is kept: with several stash rows selected, the last one in iteration
            // order wins.
            stashRefOrConfig = (StashEntry)row.id;
         } else {
            // Rows that match no other kind must carry a pull request; otherwise
            // IllegalTimestampException is thrown.
            if (row.change == null) {
               throw new IllegalTimestampException();
            }

            gitReps.add(row.change);
         }
      }

      return new HistorySelection(stashRefOrConfig, files, refs, Collections.emptyList(), gitReps, hasLocalBranches);
   }

   /**
    * Maps each row to its entry id, or for a branch-pair row to the pair's local branch.
    */
   public RefSelection getNodes() {
      return new RefSelection(Lists.transform(this.historyModel.getRows(), true, (Function<HistoryRow, Entry>) row -> Nulls.firstNonNull(row.id, Optional2.map(row.branchPair, (Function<BranchPair, LocalBranchEntry>) pair -> pair.branch))));
   }

   void update(@NotNull GraphState entry, boolean treeNeedsRebuilt) {
      if (treeNeedsRebuilt) {
         this.rebuildRows(entry);
      }
   }

   /**
    * Looks for any row whose entry, or branch-pair local branch, has a ref equal to branch.
    * originalCommand runs only on a match and before the selection changes; with no match it
    * returns false and runs nothing.
    */
   public boolean selectBranch(@NotNull Ref2 branch, @NotNull Runnable originalCommand) {
      Optional<HistoryRow> command = this.historyModel
         .getRows()
         .stream()
         .filter(row -> branch.equals(Optional2.map(Nulls.firstNonNull(row.id, Optional2.map(row.branchPair, (Function<BranchPair, LocalBranchEntry>) pair -> pair.branch)), Entry::getRef)))
         .findAny();
      if (command.isEmpty()) {
         return false;
      }

      originalCommand.run();
      this.historyModel.getViewer().select(command.get());
      this.historyModel.revealSelection();
      return true;
   }

   private void rebuildRows(@NotNull GraphState entry) {
      PullRequestInfo chosenModule = entry.getPullRequestInfo();
      // Without pull request info the table is cleared and the empty message blanked, so the next
      // rebuild with info resets the model first.
      if (chosenModule == null) {
         this.historyModel.clear();
         this.emptyMessage = "";
      } else {
         if (this.emptyMessage.isEmpty()) {
            this.historyModel.reset();
         }

         this.emptyMessage = "This repository has\nno local branches yet.";
         // Current rows and selection are captured before setRows so the old selection can be
         // restored by row key.
         List<HistoryRow> selected = this.historyModel.getRows();
         List<HistoryRow> oldRows = this.historyModel.getSelectedRows();
         Set<Entry> newIds = new HashSet<>(entry.getRepositoryData().getEntries());
         Map<Entry, BranchPair> trackingBranches = new HashMap<>();

         // pair tracked branches that are ahead or behind with their local branch
         for (Entry entryIdx : newIds) {
            if (entryIdx instanceof FileEntry) {
               FileEntry fileEntry = (FileEntry)entryIdx;
               Ref2 branchRefHash = fileEntry.getTrackedRef();
               if (branchRefHash != null) {
                  int ahead = fileEntry.getAheadCount();
                  int behind = fileEntry.getBehindCount();
                  // Only tracked branches with a non-zero ahead or behind count get a pair row,
                  // and only when the tracked ref resolves to a LocalBranchEntry.
                  if (ahead > 0 || behind > 0) {
                     if (entry.getPullRequestInfo().findEntry(branchRefHash) instanceof LocalBranchEntry localBranch) {
                        trackingBranches.put(fileEntry, new BranchPair(localBranch, fileEntry));
                     }
                  }
               }
            }
         }

         PullRequestState pullRequestsTuple = entry.getPullRequestState();
         StashInfoProvider sourceLabels = entry.getStashInfos();
         List<PullRequestItem> newChanges = pullRequestsTuple.getPullRequests();
         MultiIndex branchRelatedIndex = MultiIndex.create();
         Set<PullRequestItem> unrelated = new HashSet<>();

         for (PullRequestItem change : newChanges) {
            // A pull request is kept if it has a source ref, or in every case when AUTO_FETCH is
            // off.
            if (change.getSourceRef() != null || !PullRequestFetcher.AUTO_FETCH) {
               Entry pullRequest = change.getEntry();
               if (pullRequest == null) {
                  unrelated.add(change);
               } else {
                  // An entry known only through a pull request is added to the row set; it must
                  // still be one of the info's entries or checkState throws.
                  if (!newIds.contains(pullRequest)) {
                     Preconditions.checkState(chosenModule.getEntries().contains(pullRequest));
                     newIds.add(pullRequest);
                  }

                  branchRelatedIndex.put(pullRequest, change);
               }
            }
         }

         RepositoryData refs = entry.getRepositoryData();
         // Entries are ordered by their refs through RepositoryData.compare, which fixes row order
         // independent of set iteration.
         List<Entry> values = Lists.sorted(newIds, (Comparator<Entry>) (x, y) -> refs.compare(x.getRef(), y.getRef(), true));
         List<HistoryRow> rows = new ArrayList<>();
         Map<Entry, HistoryRow> mapping = new HashMap<>();

         for (Entry value : values) {
            HistoryRow row = HistoryRow.forId(value, refs.getEntryRef(value.getRef()), sourceLabels.getForEntry(value));
            rows.add(row);
            mapping.put(value, row);
            // Per entry the order is: entry row, then its branch-pair row if any, then its pull
            // requests sorted by id.
            rows.addAll(branchRows(trackingBranches.get(value)));
            rows.addAll(commitRows(branchRelatedIndex.get(value), sourceLabels));
         }

         rows.addAll(commitRows(unrelated, sourceLabels));
         Object newSelection;
         // Selection priority: rows for the repository's current branch; else, on an empty table,
         // the current entry's row; else the previous selection mapped by row key.
         Ref2 selectedRef = this.repository.getBranch();
         if (selectedRef != null) {
            newSelection = newIds.stream()
               .filter(idx -> idx.getRef().equals(selectedRef))
               .map(idx -> mapping.get(idx))
               .collect(Collectors.toSet());
         } else {
            Entry timeEntry = chosenModule.getCurrentEntry();
            if (this.historyModel.getRowCount() == 0 && timeEntry != null) {
               // checkNotNull fails if the current entry produced no row.
               newSelection = Collections.singleton(Preconditions.checkNotNull(mapping.get(timeEntry)));
            } else {
               newSelection = SelectionKeeper.restoreSelection(selected, new HashSet<>(oldRows), rows, false, (Function<HistoryRow, Object>) row -> row.key);
            }
         }

         this.historyModel.setRows(rows, (Set<HistoryRow>)newSelection);
      }
   }

   private static List<HistoryRow> branchRows(@Nullable BranchPair pair) {
      return pair == null ? List.of() : List.of(HistoryRow.forBranchPair(pair));
   }

   /**
    * Sorts the pull requests by id through BooleanOrder.compare and wraps each with its stash
    * label.
    */
   private static List<HistoryRow> commitRows(Set<PullRequestItem> set, StashInfoProvider sourceLabels) {
      return Lists.sorted(set, (Comparator<PullRequestItem>) (x, y) -> BooleanOrder.compare(x.getId(), y.getId()))
         .stream()
         .map(e -> HistoryRow.forChange(e, sourceLabels.getForItem(e)))
         .collect(Collectors.toList());
   }
}
