package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A content could not be read from the repository that keeps it.
 */
public class ContentException extends IOException {

  public ContentException(@NotNull Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
