/*
 * StatusCache variant that passes each uncached change, file refresh, status note and cancel query
 * straight to one wrapped GitEventListener. StatusCache.create builds it from a rename detector
 * and the listener.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class DelegatingStatusCache extends StatusCache {
  final GitEventListener delegate;

  DelegatingStatusCache(RenameDetector cache, GitEventListener delegate) {
    super(cache);
    this.delegate = delegate;
  }

  @Override
  protected void handleChange(StatusChange change) {
    this.delegate.onRepositoryChanged(change);
  }

  @Override
  protected void handleRefresh(@NotNull ScanDecision file, @NotNull ScanMode report) {
    this.delegate.onFileChanged(file, report);
  }

  @Override
  protected void handleEntry(@NotNull StatusNote entry) {
    this.delegate.onStatusUpdated(entry);
  }

  @Override
  protected boolean isDelegateCancelled() {
    return this.delegate.isCancelled();
  }
}
