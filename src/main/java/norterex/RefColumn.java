package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The log's ref column: the refs of a row as cells. A local branch beside the branch it tracks is one ComparisonCell
 * ("=" between them); a branch apart from it a CountBadge with the commits it is ahead and behind (CountLabels); any
 * other ref a plain CountBadge. Local branches (HEAD's first, marked), remote branches, tags and the rest are groups, a
 * GapCell between two.
 */
final class RefColumn {
  private static final String SIGNS = "\u2191\u2193";
  private static final Color LOCAL = new Color(0x8f, 0xd1, 0x7b);
  private static final Color REMOTE = new Color(0x8c, 0xb4, 0xe6);
  private static final Color TAG = new Color(0xf0, 0xd0, 0x60);
  private static final Color OTHER = new Color(0xc0, 0xc0, 0xc0);
  private static final CellFragment SEPARATOR = new CellFragment() {
    @Override
    public void draw(int x, int y, int height, @NotNull GC gc) {
      gc.drawLine(x, y + 3, x, y + height - 3);
    }

    @Override
    public int width() {
      return 1;
    }
  };
  private static final CellFragment HEAD_MARK = new CellFragment() {
    @Override
    public void draw(int x, int y, int height, @NotNull GC gc) {
      final int middle = y + 1 + height / 2;
      gc.setBackground(gc.getForeground());
      gc.fillPolygon(new int[]{x, middle - 4, x + 5, middle, x, middle + 4});
    }

    @Override
    public int width() {
      return 5;
    }
  };

  private RefColumn() {
  }

  /**
   * Draws the refs of a row from {@code x} in the row at {@code y}.
   *
   * @param info  the local branches with their tracked branches and counts, null while the model has none
   * @param head  HEAD's branch, null when detached
   * @param state the row's SWT state ({@code SWT.SELECTED})
   * @return the cells drawn, in their order
   */
  @NotNull
  static List<Cell> paint(@NotNull List<RefEntry> refs, @Nullable PullRequestInfo info, @Nullable Ref2 head, int x, int y, int height, int state,
                          @NotNull GC gc) {
    final List<Ref2> shown = new ArrayList<>();
    for (RefEntry entry : refs) {
      if (!entry.isSymbolic() && !entry.getRef().equals(Ref2.HEAD)) {
        shown.add(entry.getRef());
      }
    }
    shown.sort(Comparator.comparingInt((Ref2 ref) -> group(ref)).thenComparing(ref -> !ref.equals(head))
                 .thenComparing(Ref2::getDisplayName, BooleanOrder.DEFAULT));
    final Map<TreeNode2, Color> colors = new HashMap<>();
    final Map<Ref2, RefNode> nodes = new HashMap<>();
    for (Ref2 ref : shown) {
      nodes.put(ref, new RefNode(ref));
      colors.put(nodes.get(ref), new Color[]{LOCAL, REMOTE, TAG, OTHER}[group(ref)]);
    }
    final ColorTheme theme = new ColorTheme(gc.getDevice().getSystemColor(SWT.COLOR_WHITE), gc.getDevice().getSystemColor(SWT.COLOR_BLACK), colors);
    final CellGrid grid = new CellGrid(gc);
    final CellStyle style = new CellStyle(theme, state, SIGNS, !shown.isEmpty() && shown.get(0).equals(head) ? HEAD_MARK : null);
    final CellStyle gapStyle = new CellStyle(theme, state, SIGNS, SEPARATOR);
    final Set<Ref2> compared = new HashSet<>();
    final List<Cell> cells = new ArrayList<>();
    int left = x + 2;
    int lastGroup = -1;
    for (Ref2 ref : shown) {
      if (compared.contains(ref)) {
        continue;
      }
      if (lastGroup != -1 && group(ref) != lastGroup) {
        final GapCell gap = new GapCell(grid);
        gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
        left = gap.drawCell(left, y, height, true, gapStyle, gc);
        cells.add(gap);
      }
      final Cell cell = createCell(ref, info, shown, nodes, grid, style, cells.size(), compared);
      left = cell.drawCell(left, y, height, !cells.isEmpty(), style, gc);
      cells.add(cell);
      lastGroup = group(ref);
    }
    return cells;
  }

  @NotNull
  private static Cell createCell(@NotNull Ref2 ref, @Nullable PullRequestInfo info, @NotNull List<Ref2> shown, @NotNull Map<Ref2, RefNode> nodes,
                                 @NotNull CellGrid grid, @NotNull CellStyle style, int depth, @NotNull Set<Ref2> compared) {
    final RefNode node = nodes.get(ref);
    if (info != null && info.findEntry(ref) instanceof FileEntry branch && branch.getTrackedRef() != null) {
      final Ref2 tracked = branch.getTrackedRef();
      if (branch.getAheadCount() > 0 || branch.getBehindCount() > 0) {
        return new CountBadge(node, ref.getDisplayName(), false, branch.getAheadCount() > 0 ? branch.getAheadCount() : null,
                              branch.getBehindCount() > 0 ? branch.getBehindCount() : null, grid, style, depth, true);
      }
      if (shown.contains(tracked)) {
        compared.add(tracked);
        final String remote = tracked.getRemote() != null ? tracked.getRemote().getRefName() : tracked.getDisplayName();
        return new ComparisonCell(node, ref.getDisplayName(), remote, nodes.get(tracked), grid, style, depth, true);
      }
    }
    return new CountBadge(node, ref.getDisplayName(), false, null, null, grid, style, depth, false);
  }

  private static int group(@NotNull Ref2 ref) {
    return ref.isBranch() ? 0 : ref.isRemote(false) ? 1 : ref.isTag() ? 2 : 3;
  }

  /**
   * A ref as the node a cell shows and colours.
   */
  private record RefNode(@NotNull Ref2 ref) implements TreeNode2 {
    @Override
    public boolean isSelectable() {
      return true;
    }

    @Override
    public boolean isExpanded() {
      return false;
    }

    @Nullable
    @Override
    public NodeChildren getChildren() {
      return null;
    }

    @Override
    public boolean isLeaf() {
      return true;
    }

    @NotNull
    @Override
    public String getLabel() {
      return ref.getDisplayName();
    }

    @NotNull
    @Override
    public String getSortKey() {
      return ref.getFullName();
    }

    @Override
    public boolean accepts(@NotNull Output output) {
      return false;
    }
  }
}
