/*
 * Gives an ObjectContentProvider view of a FileRepository2: content is fetched as a commit record,
 * sizes are read from the object store, and repository errors are rewrapped as IOException.
 */
package norterex;

import java.io.IOException;

class ObjectAccessor implements ObjectContentProvider {

  final FileRepository2 repository;

  ObjectAccessor(FileRepository2 repository) {
    this.repository = repository;
  }

  @Override
  public ContentSource2 openContent(final ObjectKey objectId, final int maxSize) throws IOException, ConfigException3 {
    try {
      return this.repository.getCommitRecord(objectId);
    } catch (ConfigException3 ex) {
      throw ex;
    } catch (RepoException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void close() {
  }

  @Override
  public long getObjectSize(final ObjectKey objectId, final int maxSize) throws IOException {
    try {
      ObjectData element = this.repository.objectStore.getObject(objectId, null);
      if (element instanceof BlobObject) {
        return ((BlobObject) element).length();
      }
      // An object that is neither a blob nor a tree, including null, reports a size of 0.
      if (!(element instanceof TreeObject)) {
        return 0L;
      }
      return ((TreeObject) element).getContent().length;
    } catch (RepoException ex) {
      throw new IOException(ex);
    }
  }
}
