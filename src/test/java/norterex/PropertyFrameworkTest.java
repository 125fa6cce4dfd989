/*
 * Checks that three property objects read their value from system properties, preferring a primary
 * key over an alternate key and falling back to a built-in default when neither is set. The test
 * first clears every key involved, then sets only the alternates, then sets the primaries as well,
 * and finally restores whatever values were present before.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PropertyFrameworkTest {

	@Test
	void valueComesFromKeyThenAlternatesElseDefault() {
		final String[] keys = {"status.lfs", "status.evaluateLfsState", "log.graph.layout.branchOrder",
				"log.branchPriorities", "log.branchOrder", "github.userQuery.organizationPageSize"};
		final Map<String, String> saved = new HashMap<>();
		for (String key : keys) {
			// clearProperty returns the previous value or null, so saved records exactly what the
			// finally block must put back or clear.
			saved.put(key, System.clearProperty(key));
		}
		try {
			final LfsStateProperty lfs = new LfsStateProperty();
			final BranchOrderProp branchOrder = new BranchOrderProp();
			final OrganizationPageSizeProp pageSize = new OrganizationPageSizeProp();
			assertTrue(lfs.getValue());
			assertEquals("develop,feature,release,master,hotfix,support", branchOrder.getValue());
			assertEquals(100, pageSize.getValue());

			System.setProperty("status.evaluateLfsState", "false");
			System.setProperty("log.branchOrder", "master,develop");
			// A page size of "0" reads back as 1, as the assertion below shows.
			System.setProperty("github.userQuery.organizationPageSize", "0");
			assertFalse(lfs.getValue());
			assertEquals("master,develop", branchOrder.getValue());
			assertEquals(1, pageSize.getValue());

			// With both keys set, status.lfs and log.graph.layout.branchOrder win over their
			// alternates.
			System.setProperty("status.lfs", "true");
			System.setProperty("log.graph.layout.branchOrder", "feature,develop");
			System.setProperty("github.userQuery.organizationPageSize", "20");
			assertTrue(lfs.getValue());
			// getValueIf(false) yields false even though status.lfs is "true".
			assertFalse(lfs.getValueIf(false));
			assertEquals("feature,develop", branchOrder.getValue());
			assertEquals(20, pageSize.getValue());
		}
		finally {
			saved.forEach((key, value) -> {
				if (value != null) {
					System.setProperty(key, value);
				}
				else {
					System.clearProperty(key);
				}
			});
		}
	}
}
