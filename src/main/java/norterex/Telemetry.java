package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's usage record: events are kept until {@link #flush()} appends them to the usage statistics
 * ({@link MessageBundle}); the files they are about stay out of it.
 */
public final class Telemetry {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.telemetry");
  private static final List<EventType> pending = new ArrayList<>();
  @Nullable
  private static MessageBundle bundle;

  private Telemetry() {
  }

  public static synchronized void setBundle(@Nullable MessageBundle usage) {
    bundle = usage;
  }

  public static synchronized void record(@NotNull Path file, @NotNull EventType type) {
    LOG.debug(type.getKey() + ": " + file);
    pending.add(type);
  }

  public static synchronized void flush() {
    if (bundle != null) {
      for (EventType type : pending) {
        bundle.record(type.getKey());
      }
    }
    pending.clear();
  }
}
