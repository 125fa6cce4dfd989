package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A page of the commits of a repository: {@code limit} commits from {@code offset}, whose objects are read through
 * the content provider the factory opens.
 */
public final class CommitRange {

  private static int maxObjectSize = Integer.MAX_VALUE;

  @NotNull
  private final Supplier providerFactory;
  @NotNull
  private final Config2 config;
  private final int offset;
  private final int limit;
  @NotNull
  private final Supplier guard;

  public CommitRange(@NotNull Supplier providerFactory, @NotNull Config2 config, int offset, int limit, @NotNull Supplier guard) {
    this.providerFactory = providerFactory;
    this.config = config;
    this.offset = offset;
    this.limit = limit;
    this.guard = guard;
  }

  /**
   * Reads the largest object size a page loads into memory.
   */
  public static void initialize() {
    maxObjectSize = Config.getInt("log.maxObjectSize", 0, Integer.MAX_VALUE, 10 * 1024 * 1024);
  }
}
