/*
 * Serves object contents and sizes by id through a JGit ObjectReader it borrows. Each opened
 * object is wrapped in a StreamBlobLoader tied to the repository.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;

/**
 * Opens object contents for a range of commits through the repository's shared JGit reader.
 */
final class CommitPageIterator implements ObjectContentProvider {

  @NotNull
  private final JGitRepository repository;
  @NotNull
  private final ObjectReader reader;

  CommitPageIterator(@NotNull JGitRepository repository, @NotNull ObjectReader reader) {
    this.repository = repository;
    this.reader = reader;
  }

  @NotNull
  @Override
  public ContentSource2 openContent(@NotNull ObjectKey objectId, int maxSize) throws IOException, ConfigException3 {
    try {
      return new StreamBlobLoader(repository, reader.open(JGitRepository.toObjectId(objectId)));
    }
    catch (MissingObjectException ex) {
      // A missing object is reported as ConfigException3 carrying the requested id, not as JGit's
      // own exception.
      throw new ConfigException3(objectId);
    }
  }

  @Override
  public long getObjectSize(@NotNull ObjectKey objectId, int maxSize) throws IOException {
    // OBJ_ANY lets the reader return the size without checking the object's type.
    return reader.getObjectSize(JGitRepository.toObjectId(objectId), ObjectReader.OBJ_ANY);
  }

  /**
   * The reader is the repository's; it stays open.
   */
  @Override
  public void close() {
  }
}
