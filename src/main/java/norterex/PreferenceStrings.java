/*
 * Fixed label strings for preference actions; GitExecutableTask uses the title and description.
 */
package norterex;

public final class PreferenceStrings {

  public static String getTitle() {
    return "Preferences";
  }

  public static String getDescription() {
    return "Edit the preferences.";
  }

  public static String getName() {
    return "Git Executable";
  }
}
