package norterex;

/**
 * Whether pack files may be memory-mapped: not on Windows, where a mapped file can't be deleted or replaced.
 */
final class MmapSupport {

  boolean isAvailable() {
    // Decided by the platform alone, whatever the pack files are.
    return !PlatformFlags.isWindows();
  }
}
