package norterex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A path factory that keeps the paths of one index load for the next, so unchanged paths stay one instance.
 */
public final class PathStore implements PathFactory {

  private final Map<String, FilePathSpec> paths;
  private final Map<String, FilePathSpec> used = new HashMap<>();

  PathStore(@NotNull Map<String, FilePathSpec> paths) {
    this.paths = new HashMap<>(paths);
  }

  @NotNull
  @Override
  public FilePathSpec create(@NotNull byte[] path, int length) {
    final String text = new String(path, 0, length, StandardCharsets.UTF_8);
    FilePathSpec spec = used.get(text);
    if (spec == null) {
      spec = paths.get(text);
      if (spec == null) {
        spec = FilePathSpec.parse(text);
      }
      used.put(text, spec);
    }
    return spec;
  }

  /**
   * Ends a pass: only the paths created since the last pass are kept.
   */
  public void finish() {
    paths.clear();
    paths.putAll(used);
    used.clear();
  }
}
