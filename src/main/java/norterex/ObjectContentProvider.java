package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the content of objects for a range of commits.
 */
public interface ObjectContentProvider extends AutoCloseable {

  @NotNull
  ContentSource2 openContent(@NotNull ObjectKey objectId, int maxSize) throws IOException, ConfigException3;

  long getObjectSize(@NotNull ObjectKey objectId, int maxSize) throws IOException;

  @Override
  void close();
}
