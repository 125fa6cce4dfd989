/*
 * Carries a message, optional details and three flags that the mark methods set and return this,
 * so they chain where the exception is thrown.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepoException extends Exception {

  @Nullable
  private final String details;
  /**
   * All three flags start false and can only be turned on.
   */
  private boolean detailed;
  private boolean expected;
  private boolean suggestion;

  public RepoException(String message) {
    this(message, (String)null);
  }

  public RepoException(String message, @Nullable String details) {
    super(message);
    this.details = details;
  }

  public RepoException(String message, @Nullable Throwable cause) {
    super(message, cause);
    this.details = null;
  }

  public RepoException(Throwable cause) {
    // A cause without a message falls back to its toString(), so a bare NullPointerException still
    // yields a message.
    super(Objects.requireNonNullElse(cause.getMessage(), cause.toString()), cause);
    this.details = null;
  }

  @Nullable
  public String getDetails() {
    return details;
  }

  @NotNull
  public RepoException markDetailed() {
    detailed = true;
    return this;
  }

  @NotNull
  public RepoException markExpected() {
    expected = true;
    return this;
  }

  @NotNull
  public RepoException withSuggestion() {
    suggestion = true;
    return this;
  }
}
