/*
 * Holds the settings applied to every git process: the LANG variable and the timeout.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class ProcessSettings {

  /**
   * Read once when the class loads; with 0, createStopCondition never stops.
   */
  static final int timeoutSeconds = Config.getInt("executable.timeout", 0, Integer.MAX_VALUE, 0);

  private final String language = new LanguagePropertyDesc().getValue();

  void applyTo(@NotNull Map<String, String> environment) {
    // An empty setting forces LANG=C, '-' keeps the inherited LANG, and any other value is used as
    // is.
    if (language.isEmpty()) {
      environment.put("LANG", "C");
    } else if (!language.equals("-")) {
      environment.put("LANG", language);
    }
  }

  @NotNull
  StopCondition createStopCondition() {
    return timeoutSeconds > 0 ? new TimeoutStopCondition(this) : () -> false;
  }
}
