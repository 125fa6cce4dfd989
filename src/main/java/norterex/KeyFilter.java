/*
 * Tests whether a key name is of interest; ACCEPT_ALL matches any key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface KeyFilter {

  KeyFilter ACCEPT_ALL = s -> true;

  boolean containsKey(@NotNull String key);
}
