package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface ObjectSource {

  /**
   * Loads the object; fails if it is missing (ConfigException3) or not of the kind asked for (MissingObjectException2).
   */
  @NotNull
  ObjectData getObject(@NotNull ObjectKey key, @Nullable ObjectKind kind) throws MissingObjectException2, IoFailureException, ConfigException3;
}
