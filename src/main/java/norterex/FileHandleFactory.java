package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens text files in their encoding.
 */
public interface FileHandleFactory {

  @NotNull
  FileHandle open(@NotNull Path path, @NotNull TextFileSupport encoding);
}
