/*
 * Orders the commits of a CommitGraph for drawing: it starts from a head root and emits each
 * commit only after all its parents. sortCommits registers children and collects parentless
 * commits as roots. It then repeatedly takes an index from a parked chain, the current section, a
 * selection queue or the remaining roots. A commit with an unresolved side branch is parked on the
 * chain; otherwise the helpers may pull waiting roots ahead of it. Once a commit is emitted, its
 * children are queued as soon as none of their parents is pending.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.StringProperty;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class GraphLayoutSorter
{
  /**
   * Only SortMode.TIME changes the behaviour: it keeps a commit's first child in the current
   * section instead of deferring it to the selection queue.
   */
  private final SortMode mode;
  @NotNull private final RootPositioning rootPositioning;
  /**
   * Index distance used by moveChainTo to pick far-below roots and by enqueueChild to choose front
   * or back placement; the two-argument constructor uses 500.
   */
  private final int mergeWindow;

  @NotNull
  public static RootPositioning readRootPositioning()
  {
    final RootPositioning rootPositioning;
    // Any value other than the first three names yields byTimeAndMerge, which is also the
    // property's default.
    switch (Strings.normalize(rootPositioningProp.getValue())) {
      case"beforeFirstMerge":
        rootPositioning = RootPositioning.beforeFirstMerge;
        break;
      case"downmost":
        rootPositioning = RootPositioning.downmost;
        break;
      case"byTime":
        rootPositioning = RootPositioning.byTime;
        break;
      default:
        rootPositioning = RootPositioning.byTimeAndMerge;
        break;
    }
    return rootPositioning;
  }

  public static List<GraphCommit> sortCommits(@NotNull final CommitGraph graph, @NotNull final GraphLayoutSorter layoutSorter) {
    final boolean isTimeRootSorting = layoutSorter.mode == SortMode.TIME;
    final RootPositioning initialRootPositioning = layoutSorter.rootPositioning;

    // Register each commit as a child of its parents
    final BitSet notOrderedNormalCommits = new BitSet(graph.size());
    for (int i = 0; i < graph.size(); i++) {
      notOrderedNormalCommits.set(i);
      final GraphCommit commit = graph.getCommit(i);
      // Null slots are allowed, but each commit that is present must carry a branch ref.
      Preconditions.check(commit == null || commit.getBranchRef() != null);
    }
    for (int i = 0; i < graph.size(); i++) {
      final int child = i;
      graph.forEachParent(i, parent -> {
        // All bits 0..size-1 were set above and are never cleared, so this check fails only for a
        // parent index at or beyond graph.size().
        Preconditions.check(notOrderedNormalCommits.get(parent));
        graph.addChild(parent, child);
      });
    }

    final IntDeque currentChain = new IntDeque();

    final SortedIntDeque currentUnorderedSection = new SortedIntDeque();
    final SortedIntDeque selectionQueue = new SortedIntDeque();
    final IntDeque rootNodes = new IntDeque();

    final int headIndex;
    {
      int preferredHeadRoot = -1;
      for (int i = 0; i < graph.size(); i++) {
        // A commit with no pending parents is a root, and roots are collected in ascending index
        // order.
        if (graph.getPendingCount(i) <= 0) {
          if (preferredHeadRoot == -1) {
            preferredHeadRoot = i;
          } else if (headRootTopMostProp.getValue()) {
            final GraphCommit commit = graph.getCommit(i);
            if (commit != null && commit == graph.getHeadCommit()) {
              preferredHeadRoot = i;
            }
          }
          rootNodes.addLast(i);
        }
      }
      headIndex = preferredHeadRoot;
    }
    if (headIndex == -1) {
      Preconditions.check(graph.size() == 0);
      return Collections.emptyList();
    }
    // The head root leaves rootNodes and seeds currentUnorderedSection, so the first pass picks it
    // and emits it.
    rootNodes.remove(headIndex);
    rootNodes.addFirst(headIndex);

    final Set<Integer> addedSet = new HashSet<>();
    final List<Integer> finalOrder = new LinkedList<>();
    currentUnorderedSection.addLast(headIndex);
    rootNodes.remove(headIndex);

    final ReachabilityCache reachabilityCache = new ReachabilityCache();
    final Set<Integer> elementsOnTodo = new HashSet<>();
    // On each pass, the order of choice is: a chain entry whose side branches are resolved, then
    // the section, the selection queue, the roots, and finally a still-blocked chain entry.
    nextItem: while (true) {
      int index;
      final boolean isPopBacktrack;
      if (currentChain.size() > 0 && !hasUnvisitedBranch(currentChain.peekFirst(), reachabilityCache, elementsOnTodo, graph)) {
        index = currentChain.pollFirst();
        isPopBacktrack = false;
        // Chain entries are mirrored in elementsOnTodo, which lets hasUnvisitedBranch ignore
        // parents that are already parked.
        Preconditions.check(elementsOnTodo.remove(index));
      } else if (currentUnorderedSection.size() > 0) {
        index = currentUnorderedSection.pollFirst();
        isPopBacktrack = false;
      } else if (selectionQueue.size() > 0) {
        index = selectionQueue.pollFirst();
        isPopBacktrack = false;
      } else if (rootNodes.size() > 0) {
        index = rootNodes.pollFirst();
        isPopBacktrack = false;
      } else if (currentChain.size() > 0) {
        // the first chain entry still has an unvisited branch
        index = currentChain.pollFirst();
        // This is reached only when every other source is empty; isPopBacktrack keeps the entry
        // from being parked again, which would otherwise loop forever.
        isPopBacktrack = true;
      } else {
        break nextItem;
      }

      // The head root skips parking and root merging and is emitted at once.
      if (index != headIndex) {
        boolean isForwardBrnach = false;
        if (!isPopBacktrack && hasUnvisitedBranch(index, reachabilityCache, elementsOnTodo, graph)) {
          Preconditions.check(elementsOnTodo.add(index));
          currentChain.addFirst(index);
          isForwardBrnach = true;
        } else {
          // The helpers are tried in this order; when one moves roots, index goes to the front of
          // the section ahead of them and is picked again later instead of being emitted now.
          if (moveChainTo(currentUnorderedSection, rootNodes, index, layoutSorter.mergeWindow)
                  || mergeByTime(initialRootPositioning, currentUnorderedSection, rootNodes, index, graph)
                  || mergeBeforeFirst(initialRootPositioning, currentUnorderedSection, rootNodes, index, headIndex, graph)) {
            isForwardBrnach = true;
          }
        }
        if (isForwardBrnach) {
          continue;
        }
      }
      // Emitting the same index a second time fails this check, with the index in the message.
      Preconditions.check(addedSet.add(index), () -> String.valueOf(index));

      finalOrder.add(index);
      final List<Integer> children = graph.getChildren(index);
      if (children.size() == 1) {
          enqueueChild(index, children.get(0), currentUnorderedSection, graph, layoutSorter.mergeWindow);
      } else if (children.size() >= 2) {
          // Example with children [a, b, c], each queued only once it has no pending parents: TIME
          // puts a in the section and b and c in the selection queue; the other modes put b in the
          // section and c, then a, in the selection queue.
          if (isTimeRootSorting) {
            enqueueChild(index, children.get(0), currentUnorderedSection, graph, layoutSorter.mergeWindow);
            for (int i = 1; i < children.size(); i++) {
                 enqueueChild(index, children.get(i), selectionQueue, graph, layoutSorter.mergeWindow);
            }
          } else {
            // the first child is enqueued last
            enqueueChild(index, children.get(1), currentUnorderedSection, graph, layoutSorter.mergeWindow);
            for (int i = 2; i < children.size(); i++) {
                enqueueChild(index, children.get(i), selectionQueue, graph, layoutSorter.mergeWindow);
            }
            enqueueChild(index, children.get(0), selectionQueue, graph, layoutSorter.mergeWindow);
          }
      }
    }

    // Re-arrange so that the head is as top-most as possible:
    if (finalOrder.get(0) != headIndex) {
      Preconditions.check(finalOrder.remove(Integer.valueOf(headIndex)));
      finalOrder.add(0, headIndex);
    }

    Preconditions.check(finalOrder.size() == graph.size());
    return graph.toCommits(finalOrder);
  }

  public GraphLayoutSorter(@NotNull final SortMode mode, @NotNull final RootPositioning rootPositioning) {
    this(mode, rootPositioning, 500);
  }

  public GraphLayoutSorter(@NotNull final SortMode mode, @NotNull final RootPositioning rootPositioning, int mergeWindow) {
    this.mode = mode;
    this.rootPositioning = rootPositioning;
    this.mergeWindow = mergeWindow;
  }

  @NotNull
  public SortMode getMode() {
    return mode;
  }

  //
  // Helpers
  //

  // Moves the leading root nodes lower than targetRoot - mergeWindow into the target queue, together with the target root.
  private static boolean moveChainTo(final IntDeque targetQueue, final IntDeque currentRootNodes, final int targetRoot, final int mergeWindow) {
    // It returns false when nothing moves, so the caller tries the next helper or emits
    // targetRoot.
    if (currentRootNodes.isEmpty()) {
      return false;
    }
    final IntDeque removed = new IntDeque();
    // The bound is computed in long so that it cannot wrap, and scanning stops at the first root
    // not below it; with target 1200 and window 500, the leading roots below 700 move.
    while (currentRootNodes.size() > 0 && currentRootNodes.peekFirst() < (long) targetRoot - mergeWindow) {
      removed.addLast(currentRootNodes.pollFirst());
    }
    if (removed.isEmpty()) {
      return false;
    }
    targetQueue.addFirst(targetRoot);
    targetQueue.addAll(removed);
    Preconditions.check(!currentRootNodes.removeAll(removed));
    return true;
  }

  private static boolean mergeByTime(final RootPositioning rootPositioning, final SortedIntDeque targetQueue, final IntDeque currentRootNodes, final int targetRoot, @NotNull final CommitGraph graph) {
    if (rootPositioning != RootPositioning.byTime && rootPositioning != RootPositioning.byTimeAndMerge) {
      return false;
    }
    if (currentRootNodes.isEmpty()) {
      return false;
    }
    final boolean isRequireMergeToBeDraw = rootPositioning == RootPositioning.byTimeAndMerge;

    final IntDeque removed = new IntDeque();
    // Example: with roots [3, 8, 20], targetRoot 15 and smallest queued 10, roots 3 and 8 move and
    // 20 stops the scan; an empty queue gives MAX_VALUE, which leaves only the targetRoot bound.
    while (currentRootNodes.size() > 0) {
      final int next = currentRootNodes.peekFirst();
      if (next >= targetRoot) {
        break;
      }
      final int oldestCurrentCommit = targetQueue.firstOrDefault(Integer.MAX_VALUE);
      if (next < oldestCurrentCommit) {

        // For byTimeAndMerge, a null commit or exactly one child at targetRoot stops the loop;
        // these tests don't depend on next, so they stop it on the first pass.
        if (isRequireMergeToBeDraw) {
          final GraphCommit commit = graph.getCommit(targetRoot);
          if (commit == null) {
            break;
          }
          if (graph.childCount(targetRoot) == 1) {
            break;
          }
        }

        removed.addLast(currentRootNodes.pollFirst());
      } else {
        break;
      }
    }
    if (removed.isEmpty()) {
      return false;
    }
    targetQueue.addFirst(targetRoot);
    targetQueue.addAll(removed);
    Preconditions.check(!currentRootNodes.removeAll(removed));
    return true;
  }

  private static boolean mergeBeforeFirst(final RootPositioning rootPositioning, final IntDeque targetQueue, final IntDeque currentRootNodes, final int targetRoot, final int initialRootCommit, @NotNull final CommitGraph graph) {
    // Only beforeFirstMerge merges here, and it moves every remaining root at once.
    if (rootPositioning != RootPositioning.beforeFirstMerge || currentRootNodes.isEmpty()) {
      return false;
    }
    // && binds tighter than ||, so targetRoot merges if it has two or more children and isn't the
    // head root, or if the head root has two or more children, including targetRoot.
    if (graph.childCount(targetRoot) >= 2 && !Objects.equals(targetRoot, initialRootCommit) || graph.childCount(initialRootCommit) >= 2 && graph.getChildren(initialRootCommit).contains(targetRoot)) {
      targetQueue.addFirst(targetRoot);
      targetQueue.addAll(currentRootNodes);
      currentRootNodes.clear();
      return true;
    }
    return false;
  }

  // Checks whether a further child of the given commit has another parent that is neither on the todo list
  // nor reachable from the first child.
  private static boolean hasUnvisitedBranch(final int currentChainEntry, final ReachabilityCache reachabilityCache, final Set<Integer> elementsOnTodo, @NotNull final CommitGraph graph) {
    if (graph.childCount(currentChainEntry) < 2) {
      return false; // fast exit for simple paths
    }
    final List<Integer> children = graph.getChildren(currentChainEntry);
    final Integer oldest = children.get(0);
    for (int i = 1; i < children.size(); i++) {
      final List<Integer> parents = graph.getParents(children.get(i));
      Preconditions.check(parents.contains(currentChainEntry));
      // Children whose only parent is this entry, as checked above, are skipped.
      if (parents.size() < 2) {
        continue;
      }
      for (final Integer parent : parents) {
        if (!Objects.equals(parent, currentChainEntry) && !elementsOnTodo.contains(parent)) {
          if (!reachabilityCache.isAncestor(oldest, parent, graph)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // Marks the parent as done and enqueues the child once it has no pending parents left.
  private static void enqueueChild(final int index, final int child, final SortedIntDeque queue,
                                      @NotNull final CommitGraph graph, int mergeWindow) {
    // The parent slot is marked done on every call, but the child is queued only on the call that
    // brings its pending count to zero.
    graph.markParentDone(child, index);
    if (graph.getPendingCount(child) != 0) {
      return;
    }
    // Example with window 500: with smallest queued 10 and child 600, 600 > 510, so the child is
    // appended, while child 300 goes to the front; an empty queue compares against 0.
    if (child > (long) queue.firstOrDefault(0) + mergeWindow) {
      queue.addLast(child);
    } else {
      queue.addFirst(child);
    }
  }

  private static final BooleanProperty headRootTopMostProp = new HeadRootTopMostProp();
  private static final StringProperty rootPositioningProp = new RootPositioningProp();
}
