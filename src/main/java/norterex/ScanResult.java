/*
 * Collects what a scan reported, with files in a set and directories with their modes in a
 * ScanRanges, and tells whether a path was seen as either.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * What a scan reported: directories with their scan mode, and files.
 */
public final class ScanResult {
  /**
   * Starts empty and is filled through record with a mode; getDirectories returns this same
   * mutable instance.
   */
  private final ScanRanges directories = new ScanRanges(Collections.emptyMap());
  private final Set<FilePathSpec> files = new HashSet<>();

  public void record(@NotNull FilePathSpec path) {
    files.add(path);
  }

  public void record(@NotNull FilePathSpec path, @NotNull ScanMode mode) {
    directories.put(path, mode);
  }

  public boolean contains(@NotNull FilePathSpec path) {
    // A path counts if it was recorded in either form; recording it again as a directory replaces
    // its mode.
    return files.contains(path) || directories.get(path) != null;
  }

  @NotNull
  public ScanRanges getDirectories() {
    return directories;
  }

  @NotNull
  public Set<FilePathSpec> getFiles() {
    return Collections.unmodifiableSet(files);
  }
}
