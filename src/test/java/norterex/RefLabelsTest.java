/*
 * Paints the ref label of a branch that is two commits ahead of and one behind its upstream, then
 * checks the cell's width and that the count texts are really drawn. git builds the repository;
 * RefColumn.paint draws into an off-screen image through a GC, and the image's pixels are read
 * back afterwards.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.commit;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.*;

class RefLabelsTest {
  @TempDir
  Path home;

  @Test
  void aBranchAheadAndBehindItsUpstreamIsDrawnAsACountCellAsWideAsItsTexts() throws Exception {
    final Path work = home.resolve("work");
    // The history: main has a; other adds b and becomes origin/main; main then adds c and d. So
    // main is 2 ahead (c, d) and 1 behind (b). The remote's path does not exist, and no fetch is
    // needed because update-ref sets origin/main.
    git(home, "init", "-q", "-b", "main", work.toString());
    commit(work, "a.txt", "a");
    git(work, "remote", "add", "origin", home.resolve("nowhere").toString());
    git(work, "checkout", "-q", "-b", "other");
    commit(work, "b.txt", "b");
    git(work, "update-ref", "refs/remotes/origin/main", "HEAD");
    git(work, "checkout", "-q", "main");
    git(work, "branch", "-q", "--set-upstream-to=origin/main");
    commit(work, "c.txt", "c");
    commit(work, "d.txt", "d");
    git(work, "branch", "-q", "-D", "other");

    final Display display = ThreadChecker.getDisplay();
    final Image image = new Image(display, 400, 24);
    final GC gc = new GC(image);
    try (Repository3 repository = Repository3.open2(work, null, ConfigScope2.DEFAULT)) {
      final Repository4 refs = Repository4.openSimple(repository, new StoreOptions(ConfigScope2.DEFAULT), false);
      final PullRequestInfo info = PullRequestInfo.create(new GraphLayout(refs, null), null, repository);
      final List<Cell> cells = RefColumn.paint(List.of(RefUtil.getEntry(refs, Ref2.of("main"))), info, Ref2.of("main"), 0, 0, 24, SWT.NONE, gc);

      assertEquals(1, cells.size());
      final Cell cell = cells.get(0);
      assertInstanceOf(CountBadge.class, cell);
      // The cell must end at left + 2 + counts + 2 + 2 + head + name + 2, where head is 5 + 4
      // pixels for HEAD's mark. For example, with counts 20 and name 30 pixels wide, the cell ends
      // 2+20+2+2+9+30+2 = 67 pixels after its left.
      final int counts = gc.textExtent(CountLabels.formatLeft(2) + CountLabels.formatRight(1)).x;
      final int name = gc.textExtent("main").x;
      final int head = 5 + 4;
      assertEquals(cell.getLeft() + 2 + counts + 2 + 2 + head + name + 2, cell.getEnd(), "the slot holds the counts, the box HEAD's mark and the name");

      final ImageData pixels = image.getImageData();
      int dark = 0;
      // Counts the pixels whose R+G+B sum is below 200 across the counts slot, over the full
      // 24-pixel height. More than ten such pixels means text was drawn there.
      for (int x = cell.getLeft() + 2; x < cell.getLeft() + 2 + counts; x++) {
        for (int y = 0; y < 24; y++) {
          final org.eclipse.swt.graphics.RGB rgb = pixels.palette.getRGB(pixels.getPixel(x, y));
          dark += rgb.red + rgb.green + rgb.blue < 200 ? 1 : 0;
        }
      }
      assertTrue(dark > 10, "the counts are drawn in the slot");
    }
    finally {
      // The GC and the image are disposed before the display they were made on.
      gc.dispose();
      image.dispose();
      display.dispose();
    }
  }
}
