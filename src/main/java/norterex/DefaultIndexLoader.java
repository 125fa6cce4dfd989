/*
 * Fallback IndexLoader that provides no PathStore and reads the snapshot through
 * IndexSnapshot.load with CancelMonitor.NONE.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class DefaultIndexLoader implements IndexLoader
{
  @Nullable
  @Override
  public PathStore getStore(@org.jetbrains.annotations.NotNull Repository3 repository3) {
    return null;
  }

  @Override
  public IndexSnapshot load(@org.jetbrains.annotations.NotNull Repository3 repository3) {
    return IndexSnapshot.load(repository3, CancelMonitor.NONE);
  }
}
