package norterex;

/**
 * Keeps two scans of one scanner from running at the same time.
 */
final class ScanLock {
  private boolean initialized;
  private boolean scanning;

  synchronized void init() {
    initialized = true;
  }

  synchronized void beginScan() {
    Preconditions.checkState(initialized && !scanning, "scan already running");
    scanning = true;
  }

  synchronized void endScan() {
    scanning = false;
  }

  synchronized boolean isScanning() {
    return scanning;
  }
}
