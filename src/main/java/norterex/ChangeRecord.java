package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A change recorded for a path.
 */
public interface ChangeRecord {

  @NotNull
  FilePathSpec getSpec();
}
