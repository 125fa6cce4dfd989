package norterex;

/**
 * Two switches of the Standard window, read once from the system properties at start.
 */
final class FeatureSwitches {
   static final boolean primary = Config.getBoolean("standard.switch.primary", false);
   static final boolean secondary = Config.getBoolean("standard.switch.secondary", false);

   private FeatureSwitches() {
   }
}
