package norterex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A path factory that hands out one instance per path.
 */
public class CommitCollector implements PathFactory {

  private final Map<String, FilePathSpec> paths = new HashMap<>();

  @NotNull
  @Override
  public FilePathSpec create(@NotNull byte[] path, int length) {
    return paths.computeIfAbsent(new String(path, 0, length, StandardCharsets.UTF_8), FilePathSpec::parse);
  }
}
