package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The repository's storage could not be opened or read.
 */
public class StorageException extends RuntimeException {

  public StorageException(@NotNull Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
