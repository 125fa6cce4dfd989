/*
 * Holds a fixed commit selection of included ids, an include-all flag and excluded ids, which
 * subclasses turn into a Layout2 through build. The constructor copies both sets into new
 * unmodifiable sets, so later changes to the caller's sets are not seen here, and the getters
 * return read-only sets.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CommitSetFilter
{
  private final Set<ObjectKey> includedIds;
  private final boolean includeAll;
  private final Set<ObjectKey> excludedIds;

  protected CommitSetFilter(Set<ObjectKey> includedIds, boolean includeAll, Set<ObjectKey> excludedIds) {
    this.includedIds = Collections.unmodifiableSet(new HashSet<>(includedIds));
    this.includeAll = includeAll;
    this.excludedIds = Collections.unmodifiableSet(new HashSet<>(excludedIds));
  }

  public abstract Layout2 build(GraphContext settings);

  public final Set<ObjectKey> getIncludedIds() {
    return includedIds;
  }

  public boolean isIncludeAll() {
    return includeAll;
  }

  public final Set<ObjectKey> getExcludedIds() {
    return excludedIds;
  }
}
