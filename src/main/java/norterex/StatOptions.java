package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How the file system's stat data is compared with the index.
 */
public interface StatOptions {

  @NotNull
  TimestampPrecision getComparisonOptions();
}
