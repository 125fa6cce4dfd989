/*
 * Adapts a BlobObject to ContentSource2 by handing size, raw bytes and option-driven reads
 * straight to that blob; the repository passed in is only kept as a field.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class BlobLoader implements ContentSource2 {

  final BlobObject content;
  final FileRepository2 repository;

  BlobLoader(final FileRepository2 repository, final BlobObject content) {
    this.repository = repository;
    this.content = content;
  }

  @Override
  public long getSize() {
    return this.content.length();
  }

  @Override
  @Nullable
  public byte[] getBytes() {
    return this.content.data();
  }

  @Override
  @Nullable
  public Object read(final ContentOption target) throws RepoException {
    return this.content.readWith(target);
  }

}
