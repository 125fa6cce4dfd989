/*
 * Exposes an object JGit has opened as a content source. The size comes from the loader, and bytes
 * are handed out whole only for objects JGit does not class as large. read streams the object into
 * a ContentOption.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of an object JGit has opened; large objects are streamed.
 */
final class StreamBlobLoader implements ContentSource2 {

  @NotNull
  private final JGitRepository repository;
  @NotNull
  private final ObjectLoader loader;

  StreamBlobLoader(@NotNull JGitRepository repository, @NotNull ObjectLoader loader) {
    this.repository = repository;
    this.loader = loader;
  }

  @Override
  public long getSize() {
    return loader.getSize();
  }

  @Nullable
  @Override
  public byte[] getBytes() {
    return loader.isLarge() ? null : loader.getCachedBytes();
  }

  @Nullable
  @Override
  public Object read(ContentOption opt) throws RepoException {
    // Runs the repository's open task before the stream is opened; an IOException is rethrown as
    // IoFailureException.
    repository.getOpenTask().run();
    try (InputStream stream = loader.openStream()) {
      return opt.consume(stream);
    }
    catch (IOException ex) {
      throw new IoFailureException(ex);
    }
  }
}
