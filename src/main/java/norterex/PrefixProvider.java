package norterex;

import java.util.Collections;
import java.util.Set;

/**
 * Supplies a set of prefixes.
 */
public interface PrefixProvider {

  /**
   * A prefix provider without any prefixes.
   */
  PrefixProvider EMPTY = () -> Collections.emptySet();

  /**
   * Return the prefixes.
   */
  Set getPrefixes();
}
