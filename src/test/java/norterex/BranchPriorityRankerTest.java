package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An invalid branch order is set before BranchPriorityRanker loads (each test class runs in a JVM of its own).
 */
class BranchPriorityRankerTest {
  static {
    // A static initializer runs when the class is initialized, before any test method, so the
    // ranker already finds this order when it first loads.
    System.setProperty("log.graph.layout.branchOrder", "master,develop");
  }

  @TempDir
  Path home;

  @Test
  void anInvalidBranchOrderFallsBackToTheDefaultOrder() throws Exception {
    final Path work = GraphRowsTest.gitFlowRepository(home);

    final List<String> lanes = GraphRowsTest.build(work, home).getCommitGraph().stream().map(commit -> commit.getBranchRef().getName()).toList();
    assertEquals(List.of("develop", "develop", "develop"), lanes, "develop before master");
  }
}
