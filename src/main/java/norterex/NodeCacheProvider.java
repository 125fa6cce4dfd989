/*
 * Gives callers a node cache, which may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface NodeCacheProvider
{
  @Nullable
  NodeCache getNodeCache();
}
