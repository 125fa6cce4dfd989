package norterex;

/**
 * Switches of the drawn tables, read from the system properties.
 */
public final class FeatureFlags {
  private FeatureFlags() {
  }

  /**
   * @return whether a stash's row shows its badge ({@code log.graph.draw.stashBadge}, on by default)
   */
  public static boolean isBadgeEnabled() {
    return Config.getBoolean("log.graph.draw.stashBadge", true);
  }
}
