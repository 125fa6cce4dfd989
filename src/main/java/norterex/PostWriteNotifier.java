/*
 * Wraps another ContentSink so that each write is followed by a FILE_WRITTEN telemetry event for
 * the repository's file and an immediate telemetry flush.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link ContentSink} decorator that notifies {@link Telemetry} after writing.
 */
public final class PostWriteNotifier implements ContentSink {

  private final ContentSink delegate;
  private final RepoContext repository;

  public PostWriteNotifier(ContentSink delegate, RepoContext repository) {
    this.delegate = delegate;
    this.repository = repository;
  }

  @Override
  public SinkInfo getInfo() {
    return delegate.getInfo();
  }

  @Override
  public void write(@NotNull ContentPath path, @NotNull LineSeparatorWriter writer) throws IOException {
    // If the delegate write throws, the exception propagates and no event is recorded or flushed.
    delegate.write(path, writer);
    Telemetry.record(RepoContext.getFile(repository), EventType.FILE_WRITTEN);
    Telemetry.flush();
  }
}
