package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One scan of a work tree: runs the clean filters that attributes name, and ends the scan if it was left running.
 */
final class TraversalSession implements EntryFilter, AutoCloseable {
  @NotNull
  private final Path workingDir;
  @NotNull
  private final Config2 config;
  @NotNull
  private final ScanLock scanLock;

  TraversalSession(@NotNull Path workingDir, @NotNull Config2 config, @Nullable ProcessCommand lfsCache, boolean fastRefresh,
                   @NotNull ScanLock scanLock) {
    this.workingDir = workingDir;
    this.config = config;
    this.scanLock = scanLock;
  }

  /**
   * Pipes the content through filter.&lt;name&gt;.clean as git does; without such a command it stays as it is.
   */
  @NotNull
  @Override
  public byte[] clean(@NotNull String filterName, @NotNull FilePathSpec path, @NotNull byte[] content) throws IOException {
    final String command = config.getString("filter", filterName, "clean");
    if (command == null) {
      return content;
    }
    final Process process = new ProcessBuilder("sh", "-c", command.replace("%f", "'" + path.getPath().replace("'", "'\\''") + "'"))
      .directory(workingDir.toFile())
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start();
    final CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
      try (OutputStream in = process.getOutputStream()) {
        in.write(content);
      }
      catch (IOException ignored) {
        // The filter may not read all its input.
      }
    });
    try (InputStream out = process.getInputStream()) {
      final byte[] result = out.readAllBytes();
      writer.join();
      if (process.waitFor() != 0) {
        throw new IOException("Clean filter '" + filterName + "' failed for " + path);
      }
      return result;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }

  @Override
  public void close() {
    if (scanLock.isScanning()) {
      scanLock.endScan();
    }
  }
}
