/*
 * Opens the files an Investigate window reads, making a new FileHandle for each path and encoding
 * and sharing nothing between calls.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the files an Investigate window shows.
 */
final class InvestigateFileHandleFactory implements FileHandleFactory {

  InvestigateFileHandleFactory(@NotNull EnvironmentSettings settings) {
  }

  @NotNull
  @Override
  public FileHandle open(@NotNull Path path, @NotNull TextFileSupport encoding) {
    return new FileHandle(path, encoding);
  }
}
