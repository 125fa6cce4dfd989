package norterex;

/**
 * Gives the current settings.
 */
public interface SettingsProvider {

  Settings getSnapshot();

  int getIntSetting();
}
