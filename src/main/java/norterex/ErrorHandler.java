package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where an unexpected failure off the UI thread ends up.
 */
public final class ErrorHandler {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.error");

  private ErrorHandler() {
  }

  public static void handle(@NotNull Throwable throwable) {
    LOG.error(throwable);
  }
}
