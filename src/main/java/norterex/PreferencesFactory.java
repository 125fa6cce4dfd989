/*
 * Creates a Preferences view for a caller.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface PreferencesFactory {

  @NotNull
  Preferences create();
}
